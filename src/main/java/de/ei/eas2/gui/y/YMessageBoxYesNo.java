package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal yes/no question, shown by the constructor; closing the box counts as "no".
 */
public class YMessageBoxYesNo {

	private final boolean yes;

	public YMessageBoxYesNo(Component parent, String title, String message) {
		// Only YES_OPTION gives true; NO_OPTION and CLOSED_OPTION both count as "no".
		yes = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	public boolean userChoseYes() {
		return yes;
	}
}
