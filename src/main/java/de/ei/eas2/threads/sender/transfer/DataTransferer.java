package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one item to a partner and reads the partner's answer. The transaction keeps the outcome;
 * the caller writes it to the database.
 */
public abstract class DataTransferer {

	protected static final Logger logger = LoggerFactory.getLogger(DataTransferer.class);

	/** the connect phase failed; the cause is the original exception */
	public static class ConnectionFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConnectionFailedException(Exception cause) {
			// The message is taken from the cause.
			super(Helper.getMessageOrName(cause), cause);
		}
	}

	protected SendPartner part;
	protected SendItem item;
	/** the partner's address once resolved */
	protected String hostIp;
	/** the bytes sent, once they are */
	protected IOTrace ioTrace;

	protected DataTransferer(SendPartner part, SendItem item) {
		this.part = part;
		this.item = item;
	}

	/**
	 * The transferer for an item that goes over HTTP(S), the only kind there is.
	 *
	 * @throws LicenseManager.LicenseViolationException when the licence does not allow HTTP
	 */
	public static DataTransferer create(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
		return new AS2DataTransferer(part, item);
	}

	/** sends the encoded item */
	public abstract void transfer(MimeEncoder menc) throws Exception;

	/** the reader of the partner's answer on the connection that transfer used */
	public abstract AckReceiver createAckReceiver();

	/** sends the encoded item, then reads the answer and writes the IO trace */
	public void send(MimeEncoder menc) throws Exception {
		// transfer must set ioTrace; it is used below without a null check.
		transfer(menc);
		Transaction t = item.getTransaction();
		ioTrace.attachPartner(part.getPartner());
		try {
			createAckReceiver().receiveAck();
		} catch (Exception e) {
			logger.error("no valid answer: {}", Helper.getMessageOrName(e));
			// doFinalExceptionHandling writes the trace and rethrows, so the lines after the catch
			// run only on success.
			doFinalExceptionHandling(e, t);
		}
		ioTrace.setErrorState(t.getError() != 0);
		ioTrace.writeTraceToFile();
	}

	/**
	 * Records a failed transfer on the transaction (error text; given up when retries are
	 * suppressed, i.e. -1), writes the IO trace as erroneous and throws the exception on.
	 */
	protected void doFinalExceptionHandling(Exception e, Transaction t) throws Exception {
		t.setDescr("LOCAL: " + Helper.getMessageOrName(e));
		// Retries of -1 mean no retry, so the transaction is given up at once.
		if (t.getRetries() < 0) {
			t.setError(1);
			t.setDone(1);
			t.setInprocess(0);
		}
		// ioTrace is null when nothing was sent yet.
		if (ioTrace != null) {
			ioTrace.attachPartner(part.getPartner());
			ioTrace.setErrorState(true);
			ioTrace.writeTraceToFile();
		}
		throw e;
	}
}
