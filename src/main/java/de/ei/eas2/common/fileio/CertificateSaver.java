package de.ei.eas2.common.fileio;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Saves a certificate that a partner sent in place of data into the in_cert directory of the
 * primary interface root, as "&lt;sender&gt;-&lt;time&gt;-&lt;seq&gt;" with the extension of the
 * sent file name (".cer" when it has none), for the operator to import.
 */
public class CertificateSaver extends FileIO {

	static final String IN_CERT_DIR = "in_cert";

	private final ReceivedMessageAttributes atts;

	public CertificateSaver(ReceivedMessageAttributes atts) {
		this.atts = atts;
	}

	/** writes the decoded body of the message; failures are logged */
	public void saveDataToFileSystem(MimeMessage msg) {
		final Transaction t = atts.transaction;
		final Path root = Paths.get(PropertyReader.getPrimaryInterfaceRoot());
		try {
			final String sent = msg.getFileName();
			// A dot only at index 0, e.g. ".pem", is not an extension, so that name also gets
			// .cer.
			final String ext = sent != null && sent.lastIndexOf('.') > 0 ? sent.substring(sent.lastIndexOf('.')) : ".cer";
			// A missing transaction or a missing hisid gives "unknown".
			final String sender = t == null || t.getHisid() == null ? "unknown" : t.getHisid();
			final Path file = root.resolve(IN_CERT_DIR)
					.resolve(sanitize(sender + "-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + ext));
			try (InputStream in = msg.getInputStream()) {
				// The body is decoded by getInputStream and read fully into memory before the
				// write.
				saveDataFile(in.readAllBytes(), file, root.resolve(TEMP_DIR));
			}
			logger.info("received certificate saved to {}", file);
		} catch (IOException | MessagingException e) {
			// The caller gets no exception; a failed save shows only in the log.
			logger.error("could not save received certificate: {}", e.getMessage());
		}
	}
}
