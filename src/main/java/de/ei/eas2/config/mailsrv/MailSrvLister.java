/*
 * Collects every mail server row, sorts the list in memory by getSid and writes it as one
 * serialized object; database or write errors become CommandRunnerException for ConfigServer to
 * log.
 */
package de.ei.eas2.config.mailsrv;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends all mail servers, sorted by their IDs, as one serialized list.
 */
public class MailSrvLister extends ConfigCommandRunner {

	public MailSrvLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		final ArrayList<MailSrv> servers = new ArrayList<>();
		try {
			// "1=1" selects all rows; the iterator returns null after the last one and is closed
			// before sorting.
			try (Database.MailSrvIterator it = db.selectMailSrvs("1=1")) {
				for (MailSrv s = it.next(); s != null; s = it.next()) {
					servers.add(s);
				}
			}
			servers.sort(Comparator.comparing(MailSrv::getSid));
			h.writeSerializedObject(servers);
		} catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
