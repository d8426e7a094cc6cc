package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message with buttons of the caller's choice, shown by the constructor.
 */
public class YMessageBoxFlexible {

	private final Object value;

	/**
	 * @param messageType  one of the JOptionPane message types, e.g. JOptionPane.INFORMATION_MESSAGE
	 * @param options      the button labels
	 * @param initialValue the option that has the focus at first
	 */
	public YMessageBoxFlexible(Component parent, String title, String message, int messageType, Object[] options,
			Object initialValue) {
		int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null,
				options, initialValue);
		// showOptionDialog gives the index into options, or CLOSED_OPTION (-1) when the box is
		// closed; the range check keeps any other value from indexing outside the array.
		value = (choice >= 0 && choice < options.length) ? options[choice] : Integer.valueOf(JOptionPane.CLOSED_OPTION);
	}

	/**
	 * @return the option the user chose, or Integer JOptionPane.CLOSED_OPTION if the box was closed
	 *         without a choice (never null)
	 */
	public Object getValue() {
		return value;
	}
}
