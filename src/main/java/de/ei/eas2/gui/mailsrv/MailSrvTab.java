/*
 * Shows the mail servers read from the server in a single-selection list beside a read-only detail
 * form; selecting fills the form and enables Edit. New and Edit open an editable form in an
 * OK/Cancel dialog, save through the list model, then reread the list and select the saved server
 * by its ID. createPanel must run before edit is used, as both share the list and panel.
 */
package de.ei.eas2.gui.mailsrv;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.common.OkCancelDialog;
import de.ei.eas2.gui.y.YMessageBoxError;

/**
 * The mail servers tab: the list, the read-only details of the selected mail server, New and Edit.
 */
public class MailSrvTab {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private final ModelMailSrv mlistModel = new ModelMailSrv();
	private final JList<String> list = new JList<>(mlistModel);
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JButton btnEdit = new JButton(msg.getString("Gui.Button.Edit"));
	/**
	 * Set by createPanel; showSelected needs it.
	 */
	private DetailsMailSrv details;

	/** reads the mail server list from the server */
	public MailSrvTab() throws IOException {
		mlistModel.refresh();
	}

	public ModelMailSrv getMlistModel() {
		return mlistModel;
	}

	public JComponent createPanel() {
		details = new DetailsMailSrv();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			// Ignores the interim events of a selection still being dragged.
			if (!e.getValueIsAdjusting()) {
				showSelected();
			}
		});
		final JButton btnNew = new JButton(msg.getString("Gui.Button.New"));
		btnNew.addActionListener(e -> edit(null));
		btnEdit.addActionListener(e -> edit(selected()));
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(btnNew);
		buttons.add(btnEdit);
		final JPanel right = new JPanel(new BorderLayout());
		right.add(details.getContainer(), BorderLayout.NORTH);
		right.add(buttons, BorderLayout.SOUTH);
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right);
		split.setDividerLocation(150);
		panel.add(split, BorderLayout.CENTER);
		// Fills the form and disables Edit for the initial empty selection.
		showSelected();
		return panel;
	}

	private MailSrv selected() {
		final int i = list.getSelectedIndex();
		return i < 0 ? null : mlistModel.get(i);
	}

	private void showSelected() {
		btnEdit.setEnabled(selected() != null);
		details.setValues(selected());
	}

	/** opens the editable details of a new (s null) or existing mail server; OK verifies and saves them */
	void edit(MailSrv s) {
		final DetailsMailSrv d = new DetailsMailSrv(s);
		// An array, so the OK lambda can hand the entered ID back out.
		final String[] sid = new String[1];
		final boolean saved = OkCancelDialog.show(panel, msg.getString("Gui.DetailsMailSrv.Title"), d.getContainer(), dialog -> {
			if (!d.verifyDialog()) {
				return false;
			}
			final MailSrv values = d.getValues();
			sid[0] = values.getSid();
			// A null s means a new mail server, so it is added; otherwise it is updated.
			return save(values, s == null, dialog);
		});
		if (saved) {
			try {
				mlistModel.refresh();
			} catch (IOException e) {
				// A failed reread keeps the old list; the selection below still runs against it.
				new YMessageBoxError(panel, msg.getString("Gui.Details.Error"), e.toString());
			}
			// Clearing first makes the next selection fire a change even when the index is
			// unchanged, so the details show the saved values.
			list.clearSelection();
			// indexOf gives -1 when the ID is not in the list, which leaves nothing selected.
			list.setSelectedIndex(mlistModel.indexOf(sid[0]));
		}
	}

	private boolean save(MailSrv s, boolean add, JDialog dialog) {
		try {
			final String reply = add ? mlistModel.addMailSrv(s) : mlistModel.updateMailSrv(s);
			if (reply.equals("DONE")) {
				return true;
			}
			// A reply other than DONE is the server's error text; the dialog stays open with the
			// values.
			new YMessageBoxError(dialog, msg.getString("Gui.Details.Error"), reply);
		} catch (IOException e) {
			new YMessageBoxError(dialog, msg.getString("Gui.Details.Error"), e.toString());
		}
		return false;
	}
}
