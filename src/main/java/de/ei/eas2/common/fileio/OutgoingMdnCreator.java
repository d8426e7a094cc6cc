package de.ei.eas2.common.fileio;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Writes the file of an asynchronous MDN for a received transaction, which the sender later
 * builds the MDN from and sends. The file is a properties file named after the transaction's
 * message id in the out_mdn directory of the primary interface root; once it exists the
 * transaction has status 11 (MDN transfer pending).
 */
public class OutgoingMdnCreator extends FileIO {

	static final String MDN_DIR = "out_mdn";

	static final String DISP_PROCESSED = "processed";
	static final String DISP_DUPLICATE = "processed/warning: duplicate-document";
	static final String DISP_AUTH_FAILED = "processed/error: authentication-failed";
	static final String DISP_INTEGRITY_FAILED = "processed/error: integrity-check-failed";
	static final String DISP_UNEXPECTED = "processed/error: unexpected-processing-error";

	private final Transaction t;

	public OutgoingMdnCreator(Transaction t) {
		this.t = t;
	}

	/**
	 * The disposition (RFC 4130) that the MDN reports: a duplicate is processed with a warning, an
	 * unknown or disabled partner fails authentication, a failed signature check fails integrity,
	 * any other error is unexpected.
	 */
	static String dispositionType(boolean error, boolean duplicate, boolean partnerError, boolean verifyError) {
		// The order of checks gives precedence when flags overlap: duplicate before partner error
		// before failed verification.
		if (!error) {
			return DISP_PROCESSED;
		}
		if (duplicate) {
			return DISP_DUPLICATE;
		}
		if (partnerError) {
			return DISP_AUTH_FAILED;
		}
		if (verifyError) {
			return DISP_INTEGRITY_FAILED;
		}
		return DISP_UNEXPECTED;
	}

	/**
	 * Writes the MDN file for the errors found (none: processed) and marks the transaction as
	 * waiting for its MDN transfer.
	 *
	 * @param receiptText the text for the human-readable part, null for the default
	 */
	public void createMdnFile(ErrorState err, String receiptText) throws IOException {
		// A disabled partner counts as a partner error and so reports authentication-failed.
		writeMdnFile(dispositionType(err.hasError(), err.isDuplicateErr(), err.isPartnerErr() || err.isPartnerDisabledErr(),
				err.isVerifyErr()), err.getErrorMessage(), receiptText);
	}

	/**
	 * Writes the MDN file and marks the transaction as waiting for its MDN transfer.
	 *
	 * @param receiptText the text for the human-readable part, null for the default
	 * @return the file written
	 */
	Path writeMdnFile(String disptype, String errorText, String receiptText) throws IOException {
		final Properties mdn = new Properties();
		put(mdn, "TRANSACTION_ID", String.valueOf(t.getId()));
		put(mdn, "MESSAGE_ID", t.getMsgid());
		put(mdn, "AS2FROM", t.getMyid());
		put(mdn, "AS2TO", t.getHisid());
		put(mdn, "MIC", t.getMic());
		put(mdn, "MICALG", t.getMicalg());
		// Flags are stored as the strings "true" and "false".
		put(mdn, "SIGNED", String.valueOf(t.getSignmdn() != 0));
		put(mdn, "SMTP", String.valueOf(t.getSmtp() != 0));
		put(mdn, "DISPTYPE", disptype);
		// True only for the three error dispositions; the duplicate warning gives false.
		put(mdn, "DISPERROR", String.valueOf(disptype.contains("/error")));
		// A plain processed disposition carries no error text, even when one is passed.
		put(mdn, "ERRORTEXT", disptype.equals(DISP_PROCESSED) ? null : errorText);
		put(mdn, "RECEIPTTEXT", receiptText);

		final Path root = Paths.get(PropertyReader.getPrimaryInterfaceRoot());
		// t.getMsgid() must not be null here. A second MDN file for the same message id replaces
		// the first.
		final Path file = root.resolve(MDN_DIR).resolve(sanitize(t.getMsgid()));
		// Written in the temp directory and renamed, so the file in out_mdn is only ever complete.
		final Path temp = createTempFile(root.resolve(TEMP_DIR));
		// The stream is closed before the rename, so all bytes are on disk when the file appears.
		try (OutputStream out = Files.newOutputStream(temp)) {
			mdn.store(out, "async MDN for transaction " + t.getId());
		}
		FileIOInterfaceDirs.fileRename(temp, file);
		logger.info("async MDN [{}] prepared: {}", disptype, file);

		// Status 11 is set only after the rename, so a failed write leaves the transaction
		// unchanged.
		t.setStatus(11);
		t.setMdndone(0);
		t.setMdnerror(0);
		new Database().updateTransaction(t);
		return file;
	}

	private static void put(Properties p, String key, String value) {
		// Properties rejects null values; a key that is left out stands for null.
		if (value != null) {
			p.setProperty(key, value);
		}
	}
}
