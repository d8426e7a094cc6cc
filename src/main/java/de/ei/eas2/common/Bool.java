package de.ei.eas2.common;

/**
 * A mutable boolean that threads share as a flag and as a monitor.
 */
public class Bool {

	/**
	 * The field is volatile, so a set in one thread is seen by reads in other threads.
	 */
	private volatile boolean value;

	public boolean booleanValue() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}
}
