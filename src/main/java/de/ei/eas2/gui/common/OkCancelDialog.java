package de.ei.eas2.gui.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

/**
 * Modal dialog around a detail panel with OK and Cancel; OK closes it only when the caller's check
 * (verify and save) succeeds, so the values stay in the form after an error.
 */
public final class OkCancelDialog {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private OkCancelDialog() {
	}

	/**
	 * @param onOk run on OK with the open dialog; true closes it
	 * @return true when the dialog was closed by OK
	 */
	public static boolean show(Component parent, String title, Container content, Predicate<JDialog> onOk) {
		// This modality blocks show until the dialog is disposed. With no parent, the dialog has
		// no owner window.
		final JDialog dialog = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title,
				JDialog.DEFAULT_MODALITY_TYPE);
		// An array, because the listener lambda cannot assign a local variable. It is read after
		// setVisible returns.
		final boolean[] ok = {false};
		final JButton btnOk = new JButton(msg.getString("Gui.Button.OK"));
		btnOk.addActionListener(e -> {
			// A false answer keeps the dialog and its values open; onOk shows its own errors.
			if (onOk.test(dialog)) {
				ok[0] = true;
				dialog.dispose();
			}
		});
		final JButton btnCancel = new JButton(msg.getString("Gui.Button.Cancel"));
		btnCancel.addActionListener(e -> dialog.dispose());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK and runs the same check.
		dialog.getRootPane().setDefaultButton(btnOk);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		// Also false when the window was closed any way other than OK.
		return ok[0];
	}
}
