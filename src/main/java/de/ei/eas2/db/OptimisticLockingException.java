package de.ei.eas2.db;

/**
 * Thrown when a row was changed by someone else since it was read: its VERSION no longer matches.
 */
public class OptimisticLockingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object id;
	private final Object version;

	public OptimisticLockingException(Object id, Object version) {
		super("object " + id + " with version " + version + " was changed by someone else");
		this.id = id;
		this.version = version;
	}

	/** the one-line form sent to a client */
	public String dump() {
		// Tab-separated like the other dump lines: class name, id, version.
		return "OptimisticLockingException\t" + id + "\t" + version;
	}
}
