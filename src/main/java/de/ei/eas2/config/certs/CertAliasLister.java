package de.ei.eas2.config.certs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends the aliases of the certificates with a private key, then the aliases of all certificates
 * (each has a public key), one per line, each list ended by a line "@DONE@".
 */
public class CertAliasLister extends ConfigCommandRunner {

	public CertAliasLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		final List<String> priv = new ArrayList<>();
		final List<String> all = new ArrayList<>();
		try {
			// The iterator returns null after the last certificate. It is closed before anything
			// is written to the client.
			try (Database.As2CertIterator it = db.selectCerts("1=1")) {
				for (As2Cert c = it.next(); c != null; c = it.next()) {
					all.add(c.getAlias());
					// A non-zero getPriv marks a certificate with a private key. Every certificate
					// also goes into the full list.
					if (c.getPriv() != 0) {
						priv.add(c.getAlias());
					}
				}
			}
			// Private-key aliases come first, then all. Each list ends with "@DONE@", even when it
			// is empty.
			for (List<String> aliases : List.of(priv, all)) {
				for (String alias : aliases) {
					h.writeString(alias);
				}
				h.writeString("@DONE@");
			}
		} catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
