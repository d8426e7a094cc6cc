package de.ei.eas2.db;

import java.sql.Timestamp;

/**
 * Base of the objects that travel between server and client as one tab-separated dump line.
 */
public abstract class DbObject implements Comparable<DbObject> {

	public abstract String dumpObject();

	public abstract void loadObject(String s) throws LoadObjectException;

	@Override
	public abstract int compareTo(DbObject o);

	/**
	 * The dump writes null as the text "null"; that and the empty string read back as null.
	 */
	String nullify(String s) {
		// A field whose real value is the text "null" cannot be told apart and also reads back as
		// null.
		return (s == null || s.isEmpty() || s.equals("null")) ? null : s;
	}

	/**
	 * Reads a timestamp written by Timestamp.toString(), null for "null" or an empty field.
	 */
	public Timestamp timestampOrNull(String s) {
		// A field not in Timestamp.toString() form throws IllegalArgumentException.
		return nullify(s) == null ? null : Timestamp.valueOf(s);
	}

	/** A dump line that cannot be read back */
	public static class LoadObjectException extends Exception {
		private static final long serialVersionUID = 1L;

		public LoadObjectException(Throwable cause) {
			super(cause);
		}
	}
}
