package de.ei.eas2.config.audit;

import java.io.IOException;
import java.sql.SQLException;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends the audit log text of one partner (token 1 "PARTNER") or mail server (token 1 "MAILSRV");
 * token 2 is its ID. The text goes as a serialized String.
 */
public class AuditLogGetter extends ConfigCommandRunner {

	public AuditLogGetter(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		// Any token 1 other than "MAILSRV", including "PARTNER", is read as a partner.
		final Class<?> type = "MAILSRV".equals(commandTokens[1]) ? MailSrv.class : Partner.class;
		try {
			// A missing token 2 throws ArrayIndexOutOfBoundsException, which ConfigServer logs
			// without a reply.
			h.writeSerializedObject(AuditLog.getInstance().getAuditLog(type, commandTokens[2]));
		} catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
