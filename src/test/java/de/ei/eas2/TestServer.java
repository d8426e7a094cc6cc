package de.ei.eas2;

import java.net.ServerSocket;

import org.apache.commons.lang3.ArrayUtils;

import de.ei.eas2.prog.eas2s;

/**
 * Starts the server program once for all tests that talk to it, on the test database.
 */
public final class TestServer {

	private static boolean started;

	/** the port of SMTP receive, a free one chosen at the first start */
	private static int smtpPort;

	private TestServer() {
	}

	/** starts the server on an empty test database, or empties the database of the running server */
	public static synchronized void start(String... settings) throws Exception {
		if (smtpPort == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				smtpPort = s.getLocalPort();
			}
		}
		TestDatabase.create(ArrayUtils.insert(0, settings, "connection.smtp.port=" + smtpPort));
		if (!started) {
			eas2s.start();
			started = true;
		}
	}
}
