package de.ei.eas2.gui.y;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

/**
 * Check box that is either editable or read-only from the start. A read-only box ignores the mouse
 * and takes no focus, so the user cannot change it, while setSelected and setEnabled still work.
 */
public class YCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	private final boolean editable;

	public YCheckBox(String text, boolean editable) {
		super(text);
		this.editable = editable;
		if (!editable) {
			// Without focus, the keyboard cannot toggle the box either, which filtering the mouse
			// alone would allow.
			setFocusable(false);
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (editable) {
			super.processMouseEvent(e);
		}
	}
}
