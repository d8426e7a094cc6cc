/*
 * Stand-in for the client library of the jacars archive server (de.ei.jacars.client), which no
 * registry serves: only the members this project calls, written from its callers. It talks to the
 * archive-server stand-in de.ei.jacars.server.ArchiveServer.
 */
package de.ei.jacars.client.entity;

/**
 * The metadata of a document to archive.
 */
public class ArchiveTransfer {

	private String orgDocId;
	private String fileName;
	private String partnerId;
	private String messageId;

	public String getOrgDocId() {
		return orgDocId;
	}

	public void setOrgDocId(String orgDocId) {
		this.orgDocId = orgDocId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
