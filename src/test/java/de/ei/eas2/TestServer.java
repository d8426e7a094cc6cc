package de.ei.eas2;

import de.ei.eas2.prog.eas2s;

/**
 * Starts the server program once for all tests that talk to it, on the test database.
 */
public final class TestServer {

	private static boolean started;

	private TestServer() {
	}

	/** starts the server on an empty test database, or empties the database of the running server */
	public static synchronized void start(String... settings) throws Exception {
		TestDatabase.create(settings);
		if (!started) {
			eas2s.start();
			started = true;
		}
	}
}
