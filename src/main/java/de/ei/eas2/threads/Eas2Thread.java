package de.ei.eas2.threads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the server's worker threads.
 */
public abstract class Eas2Thread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(Eas2Thread.class);

	/** the name the thread runs under */
	protected abstract String getThreadName();

	/**
	 * Counts the thread among the running ones and names it.
	 *
	 * @return false when it may not run
	 */
	protected boolean register() {
		// The name is set before the thread runs. The base always allows it; subclasses that limit
		// threads return false.
		setName(getThreadName());
		return true;
	}

	/** takes the thread out of the running ones */
	protected void unregister() {
	}

	/**
	 * An error that the server cannot go on with: logs the cause and ends the server.
	 */
	public static void doPanicShutdown(Throwable cause) {
		logger.error("panic shutdown: {}", cause.getMessage(), cause);
		// Exit code 1; this never returns, so the cause is logged first.
		System.exit(1);
	}
}
