/*
 * Lays the given text out read-only in a fixed-width font inside a scroll pane, with a
 * right-aligned Close button below, in a dialog that has no owner window.
 */
package de.ei.eas2.gui.common;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

/**
 * Modal window showing an audit log text; the constructor opens it and returns when it is closed.
 */
public class DialogAuditLog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	public DialogAuditLog(String auditLogText) {
		// Null owner and modal, so the dialog centres on screen and blocks input to the other
		// windows.
		super((java.awt.Frame) null, msg.getString("Gui.DialogAuditLog.Title"), true);
		// 25 rows by 90 columns set the preferred size that pack() uses; longer text scrolls.
		final JTextArea text = new JTextArea(auditLogText, 25, 90);
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		final JButton btnClose = new JButton(msg.getString("Gui.Button.Close"));
		btnClose.addActionListener(e -> dispose());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// Last step, as for a modal dialog this call blocks until dispose() runs.
		setVisible(true);
	}
}
