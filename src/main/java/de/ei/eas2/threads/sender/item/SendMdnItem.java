package de.ei.eas2.threads.sender.item;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.db.Transaction;

/**
 * An asynchronous MDN to be sent for a received transaction.
 */
public class SendMdnItem extends SendItem {

	private final MDNFile mdn;

	public SendMdnItem(Transaction transaction, MDNFile mdn) {
		// The item's file is the MDN file's own path.
		super(transaction, mdn.getFile());
		this.mdn = mdn;
	}

	public MDNFile getMdn() {
		return mdn;
	}
}
