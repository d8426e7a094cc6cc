package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.db.Transaction;

import java.nio.file.Path;
import java.util.Optional;

/**
 * One outgoing item: the transaction it belongs to and the file it sends.
 */
public class SendItem {

	private final Transaction transaction;
	private final Path file;

	/** @param file the payload of a message, or the MDN file of an MDN */
	public SendItem(Transaction transaction, Path file) {
		this.transaction = transaction;
		this.file = file;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public Path getFile() {
		return file;
	}

	/**
	 * A new message id, without angle brackets as the transactions keep it: time stamp, sequence
	 * number and server id, at the server's host name.
	 */
	public static String generateMessageId(Optional<Long> serverId) {
		// For example "EAS2-<time stamp>-<sequence>-<server id>@<host>". Without a server id the
		// "-<server id>" part is left out.
		return "EAS2-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + serverId.map(id -> "-" + id).orElse("")
				+ "@" + PropertyReader.getConnHttpHost();
	}
}
