package de.ei.eas2.rest.service.archive;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.jacars.client.entity.ArchiveTransfer;

/**
 * Builds the archive metadata of a file.
 */
public class ArchiveTransferFactory {

	private ArchiveTransferFactory() {
	}

	/** the metadata of a received file: its transaction's original docid, its name, partner and Message-ID */
	public static ArchiveTransfer createArchiveTransferReceivedTransaction(MessageSaver.FileInfo fileInfo, Transaction t, Partner partner) {
		ArchiveTransfer at = new ArchiveTransfer();
		at.setOrgDocId(t.getOrgDocid());
		// The file's own AS2 name wins; the transaction's name is only used when it is null.
		at.setFileName(fileInfo.getAs2name() != null ? fileInfo.getAs2name() : t.getAs2Name());
		// Without a partner record, the transaction's pid is used.
		at.setPartnerId(partner != null ? partner.getPid() : t.getPid());
		at.setMessageId(t.getMsgid());
		return at;
	}
}
