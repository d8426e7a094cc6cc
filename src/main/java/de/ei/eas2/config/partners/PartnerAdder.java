package de.ei.eas2.config.partners;

import java.io.IOException;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Adds the partner of a dump received from the client (tokens: word, user, partner dump), writes an
 * audit entry and replies "DONE" or an error text.
 */
public class PartnerAdder extends ConfigCommandRunner {

	public PartnerAdder(IOHandler h, String command) {
		// A limit of 3 keeps any TABs inside the partner dump in token 2.
		super(h, command, 3);
	}

	@Override
	public void run() {
		try {
			try {
				Partner p = new Partner();
				p.loadObject(commandTokens[2]);
				db.addPartner(p);
				// the stored state, with the certificate assignments' new ids, goes to the audit log
				p = db.getPartner(p.getPid());
				AuditLog.getInstance().logChangedObject(commandTokens[1], p, p.getPid());
				h.writeString("DONE");
			} catch (Exception e) {
				logger.warn("Can't add partner", e);
				h.writeString(String.valueOf(e));
			}
		} catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
