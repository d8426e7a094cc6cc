/*
 * Holds one immutable track-and-trace event: type, transaction, documents, partner and optional
 * details. The factory in this package builds each instance through the package-private
 * constructor, and toString renders it as one log line.
 */
package de.ei.eas2.threads.tt;

/**
 * One track-and-trace event: what happened to which transaction of which partner.
 */
public class TTEvent {

	private final String type;
	private final long transactionId;
	private final String docId;
	private final String orgDocId;
	private final String pid;
	private final String details;

	TTEvent(String type, long transactionId, String docId, String orgDocId, String pid, String details) {
		this.type = type;
		this.transactionId = transactionId;
		this.docId = docId;
		this.orgDocId = orgDocId;
		this.pid = pid;
		this.details = details;
	}

	@Override
	public String toString() {
		// For example, MSG_RECEIVED for transaction 5 gives "MSG_RECEIVED [tid=5, docid=...,
		// orgdocid=..., pid=...]". When details is null nothing is appended, not even the
		// separating space.
		return type + " [tid=" + transactionId + ", docid=" + docId + ", orgdocid=" + orgDocId + ", pid=" + pid + "]"
				+ (details == null ? "" : " " + details);
	}
}
