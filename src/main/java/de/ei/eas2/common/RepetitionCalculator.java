package de.ei.eas2.common;

/**
 * Throttles a repeated action, e.g. an operator mail: it may run the first time and then again
 * only after the given number of minutes.
 */
public class RepetitionCalculator {

	private final long intervalMillis;
	/**
	 * Long.MIN_VALUE marks that no true answer has been given yet.
	 */
	private long last = Long.MIN_VALUE;

	/** @param minutes the least time between two repetitions */
	public RepetitionCalculator(int minutes) {
		// The long multiplication avoids int overflow. Example: 30 minutes gives 1800000 ms. Zero
		// or less lets every call pass.
		this.intervalMillis = minutes * 60000L;
	}

	/** true on the first call and when the interval has passed since the last true answer */
	public synchronized boolean repeat() {
		final long now = System.currentTimeMillis();
		// synchronized, so two threads cannot both get true within one interval.
		if (last != Long.MIN_VALUE && now - last < intervalMillis) {
			return false;
		}
		last = now;
		return true;
	}
}
