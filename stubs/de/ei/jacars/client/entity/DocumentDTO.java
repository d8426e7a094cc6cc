/*
 * Stand-in for the client library of the jacars archive server (de.ei.jacars.client), which no
 * registry serves: only the members this project calls, written from its callers. It talks to the
 * archive-server stand-in de.ei.jacars.server.ArchiveServer.
 */
package de.ei.jacars.client.entity;

/**
 * A document stored in the archive.
 */
public class DocumentDTO {

	private final Long id;

	public DocumentDTO(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
