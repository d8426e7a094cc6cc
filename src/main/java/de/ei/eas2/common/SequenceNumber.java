package de.ei.eas2.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A running number that, together with a time stamp, makes generated file names and message ids
 * unique within this process.
 */
public class SequenceNumber {

	private static final int MODULUS = 1000000;
	private static final AtomicInteger counter = new AtomicInteger();

	private SequenceNumber() {
	}

	/** the next number, six digits, starting again at 000000 after 999999 */
	public static String getNext() {
		// getAndUpdate returns the old value, so the first call gives 000000. The wrap to 0
		// happens atomically, with no gaps under concurrency.
		return String.format("%06d", counter.getAndUpdate(n -> (n + 1) % MODULUS));
	}
}
