package de.ei.eas2.threads;

import de.ei.eas2.threads.tt.TTEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Track-and-trace: takes the events of the transactions; they go to the log.
 */
public class TTHandler {

	private static final Logger logger = LoggerFactory.getLogger(TTHandler.class);

	private TTHandler() {
	}

	public static void queueEvent(TTEvent event) {
		// Null events are dropped without notice; the event's toString is what reaches the log.
		if (event != null) {
			logger.info("TT event: {}", event);
		}
	}
}
