/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.xml.expimp;

/**
 * An XML import; holds the error of a record that cannot be read.
 */
public class XMLInputDocument {

	/** a record that cannot be read */
	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException(String message) {
			super(message);
		}
	}
}
