package de.ei.eas2.gui.y;

import javax.swing.JTextArea;

/**
 * Text area (wrapping at word boundaries) that is either editable or read-only from the start.
 */
public class YTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public YTextArea(int rows, int columns, boolean editable) {
		super(rows, columns);
		setEditable(editable);
		// Word wrapping needs both flags: wrap on, and at word rather than character boundaries.
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
