/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.util;

import de.ei.commons.exception.LoadException;

/**
 * Reads the values of tab-separated dump lines, where null is written as "null".
 */
public class DumpTools {

	private DumpTools() {
	}

	public static Long toLong(String s) throws LoadException {
		if (s == null || s.isEmpty() || s.equals("null")) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			throw new LoadException("not a number: " + s, e);
		}
	}
}
