package de.ei.eas2.db;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Reads the configured mail servers for the REST services.
 */
@Service
public class MailServerService {

	private final Database db = new Database();

	/**
	 * @param sid the mail server's id, or null for all of them
	 */
	public List<MailSrv> getMailServers(String sid) throws SQLException, IOException {
		final List<MailSrv> servers = new ArrayList<>();
		// A null sid selects every row through the condition 1 = 1; the iterator is closed even
		// when reading fails.
		try (Database.MailSrvIterator it = db.selectMailSrvs(sid == null ? "1 = 1" : "SID = " + Database.makeSqlString(sid))) {
			MailSrv s;
			// next() returns null after the last row.
			while ((s = it.next()) != null) {
				servers.add(s);
			}
		}
		return servers;
	}
}
