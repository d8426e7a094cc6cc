package de.ei.eas2.db;

import de.ei.eas2.common.Helper;

/**
 * Holds the in-process lock of one transaction (see Transaction.lock) while a thread changes it.
 */
public class TransactionLock {

	private final String id;
	private boolean locked;

	/**
	 * Takes the lock.
	 *
	 * @param wait true to wait until another thread releases it, false to try once
	 */
	public TransactionLock(Transaction t, boolean wait) {
		// The id is turned into the string key that Transaction.lock and Transaction.unlock take.
		this.id = String.valueOf(t.getId());
		locked = Transaction.lock(id);
		// With wait true, this retries after a short sleep until the lock is taken; with false,
		// the first attempt decides locked.
		while (!locked && wait) {
			Helper.sleep(1);
			locked = Transaction.lock(id);
		}
	}

	/** gives the lock back when it was taken; a second call does nothing */
	public void release() {
		if (locked) {
			Transaction.unlock(id);
			locked = false;
		}
	}
}
