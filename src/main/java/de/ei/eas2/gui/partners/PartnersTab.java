package de.ei.eas2.gui.partners;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.SerializationUtils;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.common.OkCancelDialog;
import de.ei.eas2.gui.y.YMessageBoxError;

/**
 * The partners tab: the partner list, the read-only details of the selected partner, and New, Edit,
 * Duplicate, Test connection and Dry run.
 */
public class PartnersTab {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private final ModelPartners plistModel = new ModelPartners();
	private final JList<String> list = new JList<>(plistModel);
	private final JPanel panel = new JPanel(new BorderLayout());
	private final List<JButton> selectionButtons = new ArrayList<>();
	private DetailsPartnersEnterprise details;
	/**
	 * The details tab chosen in the last dialog, reopened in the next; -1 before any dialog.
	 */
	private int lastTab = -1;

	/** reads the partner list from the server */
	public PartnersTab() throws IOException {
		plistModel.refresh();
	}

	public ModelPartners getPlistModel() {
		return plistModel;
	}

	/** builds the tab; the other tabs of GuiMain must exist already */
	public JComponent createPanel() {
		details = new DetailsPartnersEnterprise();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			// Only the final selection event is handled, so the statistics are read from the
			// server once per change.
			if (!e.getValueIsAdjusting()) {
				showSelected();
			}
		});
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(button("Gui.Button.New", false, () -> edit(null, false)));
		buttons.add(button("Gui.Button.Edit", true, () -> edit(selected(), false)));
		buttons.add(button("Gui.Button.Duplicate", true, () -> edit(selected(), true)));
		buttons.add(button("Gui.PartnersTab.TestConnection", true, this::testConnection));
		buttons.add(button("Gui.PartnersTab.DryRun", true, this::dryRun));
		final JPanel right = new JPanel(new BorderLayout());
		right.add(new JScrollPane(details.getContainer()), BorderLayout.CENTER);
		right.add(buttons, BorderLayout.SOUTH);
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right);
		split.setDividerLocation(150);
		panel.add(split, BorderLayout.CENTER);
		// Starts with no selection: the details are empty and the buttons that need a partner are
		// disabled.
		showSelected();
		return panel;
	}

	private JButton button(String key, boolean needsSelection, Runnable action) {
		final JButton b = new JButton(msg.getString(key));
		b.addActionListener(e -> action.run());
		if (needsSelection) {
			selectionButtons.add(b);
		}
		return b;
	}

	private Partner selected() {
		final int i = list.getSelectedIndex();
		return i < 0 ? null : plistModel.get(i);
	}

	private void showSelected() {
		final Partner p = selected();
		selectionButtons.forEach(b -> b.setEnabled(p != null));
		details.setValues(p);
		try {
			// The statistics come from the server on every selection; if that fails, the error is
			// shown but the partner's values stay.
			details.setStatistics(p == null ? null : plistModel.getStatus(p.getPid()));
		} catch (IOException e) {
			error(e);
		}
	}

	/**
	 * Opens the editable details of a new (p null), existing or duplicated partner; OK verifies and
	 * saves them through the server.
	 */
	void edit(Partner p, boolean dup) {
		// the dialog gets a copy, as a duplicate clears the customer number of the partner it gets
		final Partner in = p == null ? null : SerializationUtils.clone(p);
		final DetailsPartnersEnterprise d = new DetailsPartnersEnterprise(in, lastTab, dup);
		final String title = msg.getString("Gui.DetailsPartners.Title");
		final boolean saved = OkCancelDialog.show(panel, title, d.getContainer(),
				dialog -> d.verifyDialog(dialog) && save(d.getValues(), p, dup, dialog));
		// The tab is remembered even when the dialog is cancelled.
		lastTab = d.getCurrentlySelectedDetailsTab();
		if (saved) {
			reload(d.getValues().getPid());
		}
	}

	/**
	 * Saves the form's values: an edit updates the partner, with the version it was read with; new
	 * partners and duplicates are added. Values the form does not hold are taken from the partner
	 * edited or duplicated.
	 */
	private boolean save(Partner np, Partner original, boolean dup, JDialog dialog) {
		if (original != null) {
			np.setUseallkeys(original.getUseallkeys());
			np.setKeyalias(original.getKeyalias());
			np.setKeyalias2(original.getKeyalias2());
			np.setMykeyalias(original.getMykeyalias());
			np.setMykeyalias2(original.getMykeyalias2());
			np.setInterfaceRoot(original.getInterfaceRoot());
			if (!GuiMain.getSrvCss().isSecondaryInterfaceActive()) {
				// While the secondary interface is inactive, the interface choice of the form is
				// replaced by the original's.
				np.setInterfaceUsage(original);
			}
			if (!dup) {
				// Only an update takes over ID and version. A duplicate goes to addPartner with
				// whatever the form holds.
				np.setId(original.getId());
				np.setVersion(original.getVersion());
			}
		}
		for (PartnerCert c : np.getPartnerCerts()) {
			if (!c.isGlobal()) {
				// Non-global assignments are bound to the partner ID in the form, so a duplicate's
				// own assignments get the new ID; global ones keep theirs.
				c.setPartnerId(np.getPid());
			}
		}
		try {
			final String reply = original != null && !dup ? plistModel.updatePartner(np) : plistModel.addPartner(np);
			// Any reply other than exactly "DONE" is shown as the error text, over the edit
			// dialog.
			if (reply.equals("DONE")) {
				return true;
			}
			new YMessageBoxError(dialog, msg.getString("Gui.Details.Error"), reply);
		} catch (IOException e) {
			new YMessageBoxError(dialog, msg.getString("Gui.Details.Error"), e.toString());
		}
		return false;
	}

	/** reads the list again and selects the partner */
	private void reload(String pid) {
		try {
			// If reading fails, the error is shown and the selection is made in the list as it
			// was.
			plistModel.refresh();
		} catch (IOException e) {
			error(e);
		}
		// Clearing first makes setSelectedIndex fire even when the index is unchanged, so the
		// details are shown anew.
		list.clearSelection();
		list.setSelectedIndex(plistModel.indexOf(pid));
	}

	private void testConnection() {
		try {
			info("Gui.PartnersTab.TestConnection", plistModel.testConnection(selected()));
		} catch (IOException e) {
			error(e);
		}
	}

	/** sends a file chosen by the user as if the selected partner had sent it */
	private void dryRun() {
		final JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			try {
				info("Gui.PartnersTab.DryRun", plistModel.dryRun(selected(), chooser.getSelectedFile().toPath()));
				// Shows the selected partner again, so its statistics are read from the server
				// after the run.
				showSelected();
			} catch (IOException e) {
				error(e);
			}
		}
	}

	private void info(String titleKey, String reply) {
		final JTextArea text = new JTextArea(reply.replace('\t', ' '));
		text.setEditable(false);
		JOptionPane.showMessageDialog(panel, new JScrollPane(text), msg.getString(titleKey), JOptionPane.INFORMATION_MESSAGE);
	}

	private void error(IOException e) {
		new YMessageBoxError(panel, msg.getString("Gui.Details.Error"), e.toString());
	}
}
