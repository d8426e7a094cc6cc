package de.ei.eas2.logging;

import org.slf4j.MDC;

import de.ei.eas2.db.Transaction;

/**
 * Puts the transaction being worked on into the logging context of the current thread.
 */
public class Logging {

	/**
	 * MDC values belong to the current thread, so each worker thread has to set and reset them
	 * itself.
	 */
	private static final String TID = "tid";
	private static final String PID = "pid";

	private Logging() {
	}

	public static void setTransactionNum(long tid) {
		MDC.put(TID, Long.toString(tid));
	}

	public static void resetTransactionNum() {
		MDC.remove(TID);
	}

	public static void setTransactionParameter(Transaction t) {
		setTransactionNum(t.getId());
		MDC.put(PID, t.getPid());
	}

	public static void resetTransactionParameter() {
		// Removes the id and the partner together, the counterpart of setTransactionParameter.
		resetTransactionNum();
		MDC.remove(PID);
	}
}
