package de.ei.eas2.crypt;

/**
 * Thrown when a private key does not belong to the public key it is stored with.
 */
public class KeysDontMatchException extends Exception {

	public KeysDontMatchException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause of a failed check, so the log shows why the keys could not be compared.
	 */
	public KeysDontMatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
