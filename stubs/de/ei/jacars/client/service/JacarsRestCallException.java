/*
 * Stand-in for the client library of the jacars archive server (de.ei.jacars.client), which no
 * registry serves: only the members this project calls, written from its callers. It talks to the
 * archive-server stand-in de.ei.jacars.server.ArchiveServer.
 */
package de.ei.jacars.client.service;

/**
 * A call to the archive failed: no connection, or an answer other than success.
 */
public class JacarsRestCallException extends Exception {

	private static final long serialVersionUID = 1L;

	public JacarsRestCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
