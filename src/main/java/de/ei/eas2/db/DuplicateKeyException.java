package de.ei.eas2.db;

/**
 * Thrown when an insert or update hits a unique key that another row holds already.
 */
public class DuplicateKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(String key) {
		// The message is the key that clashed.
		super(key);
	}
}
