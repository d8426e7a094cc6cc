/*
 * Stand-in for the client library of the jacars archive server (de.ei.jacars.client), which no
 * registry serves: only the members this project calls, written from its callers. It talks to the
 * archive-server stand-in de.ei.jacars.server.ArchiveServer.
 */
package de.ei.jacars.client.service;

import org.springframework.core.io.Resource;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;

/**
 * The archive's documents.
 */
public interface DocumentDTORestService {

	/** the time a call may take, in milliseconds */
	void setArchiveTimeout(long timeoutMillis);

	/** stores the content with the metadata as a new document */
	DocumentDTO createNewStreamedDocument(Resource content, ArchiveTransfer archiveTransfer, UsernamePasswordAuthentication auth)
			throws JacarsRestCallException;
}
