package de.ei.eas2.gui.y;

import javax.swing.JPasswordField;

/**
 * Password field that is either editable or read-only from the start; see {@link YEyeButton} to
 * show its content.
 */
public class YPasswordField extends JPasswordField {

	private static final long serialVersionUID = 1L;

	public YPasswordField(int columns, boolean editable) {
		super(columns);
		// Read-only means the user cannot type; setText and the eye button still work.
		setEditable(editable);
	}
}
