/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.exception;

/**
 * An error of a service that the caller has to deal with.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
