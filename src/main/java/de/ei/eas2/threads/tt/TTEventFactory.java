package de.ei.eas2.threads.tt;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

/**
 * Creates the track-and-trace events of the receive side.
 */
public class TTEventFactory {

	/**
	 * Only the static factories create events; this class has no instances.
	 */
	private TTEventFactory() {
	}

	/** a message (or fetch request) was received */
	public static TTEvent createMsgRcvEvent(Transaction t, Partner p) {
		return event("MSG_RECEIVED", t, p, "status=" + t.getStatus() + ", error=" + t.getError() + ", msgid=" + t.getMsgid());
	}

	/** the files of a received message were written to the interface directories */
	public static TTEvent createFileDeliveredEvent(Transaction t, Partner p, MessageSaver.FileInfo[] files) {
		StringBuilder names = new StringBuilder();
		// A null file list gives an empty name list, so the event then reads "files=" with nothing
		// after it.
		for (MessageSaver.FileInfo fi : files == null ? new MessageSaver.FileInfo[0] : files) {
			// No separator goes before the first name: files a and b give "a, b".
			names.append(names.length() == 0 ? "" : ", ").append(fi.getPhysfile());
		}
		return event("FILE_DELIVERED", t, p, "files=" + names);
	}

	/** a received file was archived */
	public static TTEvent createArchiveEvent(Transaction t, Partner p, MessageSaver.FileInfo fi) {
		return event("FILE_ARCHIVED", t, p, "file=" + fi.getPhysfile() + ", archive id=" + fi.getArchiveId());
	}

	/** an MDN for a sent message was received */
	public static TTEvent createMdnRcvEvent(Transaction t, Partner p, String disposition, String msgId) {
		return event("MDN_RECEIVED", t, p, "disposition=" + disposition + ", original msgid=" + msgId);
	}

	/** an orphaned message was parsed again */
	public static TTEvent createMsgReparseEvent(Transaction t, Partner p) {
		return event("MSG_REPARSED", t, p, "error=" + t.getError());
	}

	/** a dry-run receive was performed */
	public static TTEvent createDryRunRcvEvent(Transaction t, Partner p) {
		return event("DRY_RUN_RECEIVED", t, p, "dryrun=" + t.getDryrun() + ", error=" + t.getError());
	}

	private static TTEvent event(String type, Transaction t, Partner p, String details) {
		// The partner's pid is used when a partner is given; with a null partner the transaction's
		// own pid is used.
		return new TTEvent(type, t.getId(), t.getDocid(), t.getOrgDocid(), p == null ? t.getPid() : p.getPid(), details);
	}
}
