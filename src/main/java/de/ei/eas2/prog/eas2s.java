package de.ei.eas2.prog;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;

/**
 * The EAS2 server: loads the settings, opens the database and runs until it is stopped.
 */
public class eas2s {

	private static final Logger logger = LoggerFactory.getLogger(eas2s.class);

	private static final CountDownLatch stopped = new CountDownLatch(1);

	private static final LicenseManager licenseManager = new LicenseManager();

	public static void main(String[] args) throws InterruptedException {
		logger.info("EAS2 server starting, database {}", PropertyReader.getDbUrl());
		new Database();
		logger.info("database schema version {}", Database.getSchemaVersion());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> logger.info("EAS2 server stopped")));
		logger.info("EAS2 server started");
		stopped.await();
	}

	public static LicenseManager getLicenseManager() {
		return licenseManager;
	}

	/** The partner of the Connect edition's licence; none without a licence. */
	public static String getPartnerCcPid() {
		return null;
	}

	public static String getProcessId() {
		return Long.toString(ProcessHandle.current().pid());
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
