package de.ei.eas2.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps received MDNs with the transactions they acknowledge (table MDN_MESSAGE).
 */
public class MdnMessages {

	private static final Logger logger = LoggerFactory.getLogger(MdnMessages.class);

	private MdnMessages() {
	}

	/** stores the MDN, headers included, as the MDN of transaction tid; failures are logged */
	public static void storeMdnMessage(long tid, MimeMessage mdn) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The whole message is written, headers included, not only its content.
			mdn.writeTo(out);
		} catch (IOException | MessagingException e) {
			logger.error("could not store MDN of transaction {}: {}", tid, e.getMessage());
			// Nothing is stored when the MDN cannot be written out; the caller is not told, only
			// the log.
			return;
		}
		// Decoded as UTF-8 text for storage.
		new Database().insertMdnMessage(tid, out.toString(StandardCharsets.UTF_8));
	}
}
