/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.util;

/**
 * String helpers.
 */
public class StringUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private StringUtil() {
	}

	/** true for null and "" */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** the bytes as lower-case hex digits, two per byte */
	public static String asHex(byte[] bytes) {
		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
