package de.ei.eas2.gui.y;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field that is either editable or read-only from the start.
 */
public class YTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public YTextField(int columns, boolean editable) {
		this(columns, editable, null);
	}

	public YTextField(int columns, boolean editable, String text) {
		super(text, columns);
		setEditable(editable);
	}

	/**
	 * Checks the (trimmed) content on every change: while the checker reports it as already in
	 * use, the text is shown in red.
	 */
	public void registerValidityChecker(final YValidityChecker checker) {
		// The colour at registration is kept and put back when the value is free again; a later
		// setForeground is overwritten at the next edit.
		final Color normal = getForeground();
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				check();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				check();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				check();
			}

			private void check() {
				// Trimmed, so "A " and "A" count as the same value; this runs at every insertion
				// and removal, i.e. at every keystroke.
				setForeground(checker.exists(getText().trim()) ? Color.RED : normal);
			}
		});
	}
}
