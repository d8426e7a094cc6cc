package de.ei.eas2.gui.certs;

import java.io.IOException;

/**
 * Holds the certificate aliases of the server, which the partner form reads.
 */
public class CertsTab {

	private final ModelCerts clistModel = new ModelCerts();

	/** reads the aliases from the server */
	public CertsTab() throws IOException {
		// A failing read fails the constructor, and with it loadTabs.
		clistModel.refresh();
	}

	public ModelCerts getClistModel() {
		return clistModel;
	}
}
