/*
 * A background loop that, on each pass, lists the regular files in the MDN directory under the
 * primary interface root and tries to send each one as an asynchronous MDN. For each file it loads
 * the MDN and its transaction, skips those not waiting for an MDN, encodes with MimeEncoder and
 * sends through a DataTransferer. It then records success or failure on the transaction in the
 * database. A sent MDN, or one given up after its retries, has its file deleted; a failed one with
 * retries left stays for the next pass.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.transfer.DataTransferer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's sender: sends the asynchronous MDNs that wait in the out_mdn directory, one pass
 * every interface.dirwatcher.interval.scan milliseconds. An MDN of a transaction received over
 * HTTP goes through a DataTransferer; one received by mail stays pending while the licence does not
 * allow SMTP mode, as one received over HTTP does while it does not allow HTTP mode. A failed MDN is
 * tried again up to async.mdn.max.retry.count times.
 */
public class Sender extends Eas2Thread {
	private static final Logger logger = LoggerFactory.getLogger(Sender.class);
	private static final int STATUS_MDN_PENDING = 11;

	private final Database db = new Database();
	/** the MDN files whose refusal was logged already */
	private final Set<Path> refused = new HashSet<>();

	public Sender() {
		// A daemon thread does not keep the JVM running on its own.
		setDaemon(true);
	}

	@Override
	protected String getThreadName() {
		return "SENDER";
	}

	@Override
	public void run() {
		register();
		logger.info("sender started");
		while (!isInterrupted()) {
			Path dir = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), MDNFile.DIR);
			if (Files.isDirectory(dir)) {
				// A listing failure is logged and skips only this pass; the loop sleeps and then
				// tries again.
				try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
					for (Path file : files) {
						sendMdn(file);
					}
				} catch (IOException e) {
					logger.warn("cannot read {}: {}", dir, e.getMessage());
				}
			}
			Helper.sleep(PropertyReader.getDirWatcherScanInterval());
		}
		unregister();
	}

	private void sendMdn(Path file) {
		Transaction t;
		SendMdnItem item;
		try {
			MDNFile mdn = new MDNFile(file);
			t = db.getTransactionFromId(mdn.getTransactionId());
			// Files of unknown transactions, of transactions in another status, or of HTTP MDNs
			// with no server to send to are left untouched and are seen again on the next pass.
			if (t == null || t.getStatus() != STATUS_MDN_PENDING || !mdn.isSmtp() && t.getServer() == null) {
				return;
			}
			item = new SendMdnItem(t, mdn);
		} catch (IOException e) {
			logger.warn("cannot read MDN file {}: {}", file, e.getMessage());
			return;
		}
		Partner p = t.getPid() == null ? null : db.getPartner(t.getPid());
		// Without a stored partner an empty Partner is used, so the MDN is still encoded and sent.
		SendPartner part = new SendPartner(p == null ? new Partner() : p);
		try {
			if (item.getMdn().isSmtp() && !eas2s.getLicenseManager().isSmtpModeAllowed()) {
				throw new LicenseManager.LicenseViolationException("no SMTP license available");
			}
			DataTransferer transferer = DataTransferer.create(part, item);
			logger.info("sending async MDN for transaction {} to {}:{}", t.getId(), t.getServer(), t.getPortno());
			transferer.send(new MimeEncoder(part, item));
			t.setDone(1);
			t.setInprocess(0);
			db.updateTransaction(t);
			Files.deleteIfExists(file);
		} catch (LicenseManager.LicenseViolationException e) {
			// The licence refusal is logged only once per file for as long as the thread runs,
			// because the file stays and is tried again on every pass.
			if (refused.add(file)) {
				logger.warn("async MDN for transaction {} not sent, it stays pending: {}", t.getId(), e.getMessage());
			}
		} catch (Exception e) {
			int maxRetries = Integer.parseInt(PropertyReader.getAsyncMdnMaxRetryCount());
			// With async.mdn.max.retry.count set to 3, failures at retries 0, 1 and 2 raise the
			// count to 3, and the next failure gives up. A transaction that the transferer already
			// marked done, as when retries are suppressed, is given up at once.
			if (t.getDone() == 0 && t.getRetries() < maxRetries) {
				t.setRetries(t.getRetries() + 1);
				t.setStatus(STATUS_MDN_PENDING);
				logger.warn("async MDN for transaction {} failed, retry {} of {}: {}", t.getId(), t.getRetries(), maxRetries, Helper.getMessageOrName(e));
			} else {
				t.setError(1);
				t.setMdnerror(1);
				t.setDone(1);
				t.setInprocess(0);
				logger.error("async MDN for transaction {} given up: {}", t.getId(), Helper.getMessageOrName(e));
				try {
					Files.deleteIfExists(file);
				} catch (IOException e1) {
					logger.warn("cannot delete {}: {}", file, e1.getMessage());
				}
			}
			// Both the retry state and the give-up state reach the database here.
			db.updateTransaction(t);
		}
	}
}
