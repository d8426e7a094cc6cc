package de.ei.eas2.gui.partners;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.certs.ModelCerts;

/**
 * The certificates assigned to a partner: own private keys (for signing and decrypting) and the
 * partner's certificates (for encrypting and verifying). Editable, it adds an assignment of a
 * certificate chosen by its alias and removes the selected one. The owner is told whether a
 * certificate to encrypt with is assigned.
 */
class PartnerCertsPanel {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * The table reads this list by row index, so every change must be followed by changed() to
	 * refresh the table and tell the owner.
	 */
	private final List<PartnerCert> certs = new ArrayList<>();
	private final Consumer<Boolean> onEncryptAvailable;
	private final CertsTableModel tableModel = new CertsTableModel();
	private final JTable table = new JTable(tableModel);
	private final JButton btnAdd = new JButton(msg.getString("Gui.PartnerCertsPanel.Add"));
	private final JButton btnRemove = new JButton(msg.getString("Gui.PartnerCertsPanel.Remove"));
	private final JPanel panel = new JPanel(new BorderLayout());

	/**
	 * @param onEncryptAvailable told after each change whether an encryption certificate is assigned
	 */
	PartnerCertsPanel(boolean editable, Consumer<Boolean> onEncryptAvailable) {
		this.onEncryptAvailable = onEncryptAvailable;
		final JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(600, 90));
		panel.add(scroll, BorderLayout.CENTER);
		if (editable) {
			btnAdd.addActionListener(e -> add());
			btnRemove.addActionListener(e -> remove());
			final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			buttons.add(btnAdd);
			buttons.add(btnRemove);
			panel.add(buttons, BorderLayout.SOUTH);
		}
	}

	Component getContainer() {
		return panel;
	}

	void setDefaultValues() {
		// Clearing also tells the owner that no encryption certificate is assigned.
		setPartnerCerts(List.of());
	}

	void setPartnerCerts(List<PartnerCert> partnerCerts) {
		certs.clear();
		certs.addAll(partnerCerts);
		changed();
	}

	/** a copy of the assignments shown */
	List<PartnerCert> getPartnerCerts() {
		// Only the list is copied; the PartnerCert objects are the ones shown, so changes to them
		// show up here.
		return new ArrayList<>(certs);
	}

	/** whether a certificate of the partner (not an own private key) is assigned */
	boolean isEncryptCertificateAvailable() {
		return certs.stream().anyMatch(c -> !c.isPrivateKey());
	}

	void setEnabled(boolean enabled) {
		table.setEnabled(enabled);
		btnAdd.setEnabled(enabled);
		btnRemove.setEnabled(enabled);
	}

	/** assigns a certificate chosen by alias; an alias with a private key is assigned as own key */
	private void add() {
		final ModelCerts certModel = GuiMain.getCtab().getClistModel();
		final Object alias = JOptionPane.showInputDialog(panel, msg.getString("Gui.PartnerCertsPanel.Choose"),
				msg.getString("Gui.PartnerCertsPanel.Add"), JOptionPane.PLAIN_MESSAGE, null,
				certModel.getPubKeyAliases().toArray(), null);
		if (alias != null) {
			final PartnerCert c = new PartnerCert();
			c.setKeyAlias((String) alias);
			// An alias that is also listed as a private key is assigned as an own key; otherwise
			// it counts as a partner certificate.
			c.setPrivateKey(certModel.getPrivKeyAliases().contains(alias));
			c.setVersion(0L);
			// An alias that is already assigned is not checked for, so adding it again gives a
			// second row.
			certs.add(c);
			changed();
		}
	}

	/** removes the selected assignment; global ones are not the partner's to remove */
	private void remove() {
		final int row = table.getSelectedRow();
		// The table has no sorter, so the selected view row is the list index; -1 means no
		// selection.
		if (row >= 0 && !certs.get(row).isGlobal()) {
			certs.remove(row);
			changed();
		}
	}

	private void changed() {
		tableModel.fireTableDataChanged();
		// The owner is told after every change, the first fill included.
		onEncryptAvailable.accept(isEncryptCertificateAvailable());
	}

	private final class CertsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String[] columns = { msg.getString("Gui.PartnerCertsPanel.Alias"),
				msg.getString("Gui.PartnerCertsPanel.Usage"), msg.getString("Gui.PartnerCertsPanel.ToUseFrom"),
				msg.getString("Gui.PartnerCertsPanel.Primary"), msg.getString("Gui.PartnerCertsPanel.Global") };

		@Override
		public int getRowCount() {
			return certs.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			final PartnerCert c = certs.get(row);
			switch (column) {
			case 0:
				return c.getKeyAlias();
			case 1:
				return msg.getString(c.isPrivateKey() ? "Gui.PartnerCertsPanel.OwnKey" : "Gui.PartnerCertsPanel.PartnerCert");
			case 2:
				return c.getToUseFrom() == null ? "" : c.getToUseFrom().toString();
			case 3:
				return c.isPrimary() ? "x" : "";
			// Covers the last column, Global.
			default:
				return c.isGlobal() ? "x" : "";
			}
		}
	}
}
