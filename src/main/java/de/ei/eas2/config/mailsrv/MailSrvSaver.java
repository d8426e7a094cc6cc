package de.ei.eas2.config.mailsrv;

import java.io.IOException;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Adds (MAILSRV-ADD) or updates (MAILSRV-UPDATE) a mail server: token 1 is the user; the client
 * then sends the serialized MailSrv. Writes an audit entry and replies "DONE", the
 * OptimisticLockingException dump or an error text.
 */
public class MailSrvSaver extends ConfigCommandRunner {

	public static final String ADD = "MAILSRV-ADD";

	public MailSrvSaver(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			try {
				// The pattern admits MailSrv and java.lang classes and rejects ("!*") every other
				// class in the stream.
				MailSrv s = (MailSrv) h.readSerializedObject("de.ei.eas2.db.MailSrv;java.lang.*;!*");
				if (ADD.equals(commandTokens[0])) {
					db.addMailSrv(s);
				} else {
					db.updMailSrv(s);
				}
				// Reread so the audit entry holds the state as stored, not as sent.
				s = db.getMailSrv(s.getSid());
				AuditLog.getInstance().logChangedObject(commandTokens[1], s, s.getSid());
				h.writeString("DONE");
			} catch (OptimisticLockingException oe) {
				h.writeString(oe.dump());
			} catch (Exception e) {
				logger.warn("Can't save mail server", e);
				h.writeString(String.valueOf(e));
			}
		} catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
