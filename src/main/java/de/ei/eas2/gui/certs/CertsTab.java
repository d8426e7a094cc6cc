package de.ei.eas2.gui.certs;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

/**
 * The certificates tab: the aliases of the private keys and of all certificates.
 */
public class CertsTab {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private final ModelCerts clistModel = new ModelCerts();

	/** reads the aliases from the server */
	public CertsTab() throws IOException {
		clistModel.refresh();
	}

	public ModelCerts getClistModel() {
		return clistModel;
	}

	public JComponent createPanel() {
		final JPanel panel = new JPanel(new GridLayout(1, 2));
		panel.add(aliasList("Gui.CertsTab.PrivKeys", clistModel.getPrivKeyAliases().toArray(new String[0])));
		panel.add(aliasList("Gui.CertsTab.Certs", clistModel.getPubKeyAliases().toArray(new String[0])));
		return panel;
	}

	private static JComponent aliasList(String titleKey, String[] aliases) {
		final JScrollPane scroll = new JScrollPane(new JList<>(aliases));
		scroll.setBorder(BorderFactory.createTitledBorder(msg.getString(titleKey)));
		return scroll;
	}
}
