package de.ei.eas2.prog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ManagedReadStatement;

/**
 * The EAS2 server: loads the settings, opens the database and runs until it is stopped.
 */
public class eas2s {

	private static final Logger logger = LoggerFactory.getLogger(eas2s.class);

	private static final CountDownLatch stopped = new CountDownLatch(1);

	public static void main(String[] args) throws InterruptedException {
		logger.info("EAS2 server starting, database {}", PropertyReader.getDbUrl());
		try (ManagedReadStatement st = new ConnectionManager().createReadStatement();
				ResultSet rs = st.executeQuery("select AVALUE from ADMIN where AKEY = 'VERSION'")) {
			logger.info("database schema version {}", rs.next() ? rs.getString(1) : "unknown");
		} catch (SQLException | IOException e) {
			logger.error("cannot open the database", e);
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> logger.info("EAS2 server stopped")));
		logger.info("EAS2 server started");
		stopped.await();
	}

	/** The Connect edition is selected by a licence only, and no licence is present. */
	public static boolean isConnectVersion() {
		return false;
	}

	/** The cluster edition is selected by a licence only, and no licence is present. */
	public static boolean isClusterEdition() {
		return false;
	}
}
