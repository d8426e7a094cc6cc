/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.exception;

/**
 * A value of a dump or export that cannot be read back.
 */
public class LoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
