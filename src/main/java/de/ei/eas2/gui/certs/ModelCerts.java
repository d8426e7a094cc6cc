package de.ei.eas2.gui.certs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.tcpip.IOHandler;

/**
 * The certificate aliases of the server, as read with CERT-GET_ALIASES: those with a private key,
 * and all of them (each certificate has a public key).
 */
public class ModelCerts {

	private List<String> privKeyAliases = new ArrayList<>();
	private List<String> pubKeyAliases = new ArrayList<>();

	/** reads the aliases from the server again */
	public void refresh() throws IOException {
		try (IOHandler h = ConnectionFactory.connectToConfigServer()) {
			h.writeString("CERT-GET_ALIASES");
			// The server sends the two lists in this order, each ending with @DONE@. Swapping
			// these reads would swap the lists.
			privKeyAliases = readList(h);
			pubKeyAliases = readList(h);
		}
	}

	private static List<String> readList(IOHandler h) throws IOException {
		final List<String> aliases = new ArrayList<>();
		// A list that starts with @DONE@ comes out empty.
		for (String alias = h.readString(); !alias.equals("@DONE@"); alias = h.readString()) {
			aliases.add(alias);
		}
		return aliases;
	}

	/** a new list of the aliases with a private key */
	public ArrayList<String> getPrivKeyAliases() {
		// A copy, so callers may change it without touching the model.
		return new ArrayList<>(privKeyAliases);
	}

	/** a new list of all aliases */
	public ArrayList<String> getPubKeyAliases() {
		return new ArrayList<>(pubKeyAliases);
	}
}
