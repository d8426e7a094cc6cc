package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal error message, shown by the constructor; it returns when the user has closed it.
 */
public class YMessageBoxError {

	public YMessageBoxError(Component parent, String title, String message) {
		// Blocks until the user closes the box; the message type sets the error icon.
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}
}
