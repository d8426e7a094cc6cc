package de.ei.eas2.as2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * An asynchronous MDN waiting to be sent: the properties file that OutgoingMdnCreator writes into
 * the out_mdn directory of the primary interface root.
 */
public class MDNFile {

	/** the directory below the primary interface root */
	public static final String DIR = "out_mdn";

	private final Path file;
	private final Properties props = new Properties();

	/**
	 * The file is read once, so later changes to it are not seen.
	 */
	public MDNFile(Path file) throws IOException {
		this.file = file;
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		}
	}

	public Path getFile() {
		return file;
	}

	/**
	 * Each getter returns null when its key is missing.
	 */
	public String getTransactionId() {
		return props.getProperty("TRANSACTION_ID");
	}

	/** the Message-ID of the received message, without angle brackets */
	public String getMessageId() {
		return props.getProperty("MESSAGE_ID");
	}

	/** our AS2 id, the sender of the MDN */
	public String getAs2From() {
		return props.getProperty("AS2FROM");
	}

	/** the partner's AS2 id */
	public String getAs2To() {
		return props.getProperty("AS2TO");
	}

	/** the MIC of the received content, or null */
	public String getMic() {
		return props.getProperty("MIC");
	}

	public String getMicalg() {
		return props.getProperty("MICALG");
	}

	public boolean isSigned() {
		// Only "true", in any case, gives true. A missing key gives false.
		return Boolean.parseBoolean(props.getProperty("SIGNED"));
	}

	/** true when the message came by mail, so the MDN goes by mail too */
	public boolean isSmtp() {
		return Boolean.parseBoolean(props.getProperty("SMTP"));
	}

	/** the disposition without its action mode, e.g. "processed/error: authentication-failed" */
	public String getDisptype() {
		return props.getProperty("DISPTYPE");
	}

	public boolean isDisperror() {
		return Boolean.parseBoolean(props.getProperty("DISPERROR"));
	}

	/** the error text, or null */
	public String getErrortext() {
		return props.getProperty("ERRORTEXT");
	}

	/** the text for the human-readable part, or null for the default */
	public String getReceipttext() {
		return props.getProperty("RECEIPTTEXT");
	}
}
