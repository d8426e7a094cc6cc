/*
 * Handles one SMTP mail that carries AS2 data. It reads the sender address, picks the partner from
 * the To recipients and then the Cc recipients, decodes the MIME content with MimeDecoder and then
 * takes one of three paths. A multipart/report is treated as an MDN and closes the matching sent
 * transaction. A message from a partner whose reception is fully stopped is discarded. Any other
 * message becomes a receive transaction, or is matched to an existing one as a duplicate, and its
 * payload is saved, archived and possibly acknowledged. The partner, the AS2 ids, errorState and
 * coreMsgId are fields set during process and read by the helpers, so each instance serves one
 * message.
 */
package de.ei.eas2.mime;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.ChecksumAware;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.receiver.MimeDecoder;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeMessageProcessor {
	private static final Logger logger = LoggerFactory.getLogger(MimeMessageProcessor.class);
	
	/**
	 * Read once when the class loads. It decides whether a duplicate found in createTransaction
	 * only logs a warning or also triggers an operator mail.
	 */
	private static final boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();

	private final Database db;
	private final boolean allowWorldWildcard;
	private final Long serverId;

	private final MimeMessage msg;
	private Partner partner;
	private String sourceAs2Id;
	private String destinationAs2Id;
	/**
	 * Handed to MimeDecoder and then replaced by the decoder's error state, so flags set before
	 * decoding must already be on this object when decodeData runs.
	 */
	private ErrorState errorState;
	private String coreMsgId;

	private final ArchiveService archiveService;

	/**
	 * Besides storing the message, looks up or creates the server row for this host's IP address
	 * and HTTP port. serverId is needed later for document ids and file saving.
	 */
	public MimeMessageProcessor(MimeMessage msg) {
		this.msg = msg;

		this.db = new Database();
		this.allowWorldWildcard = PropertyReader.isSmtpRecvEnableWorldWildcard();

		this.errorState = new ErrorState();
		this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(), PropertyReader.getJacarsPort(), PropertyReader.getJacarsScheme(), 
				PropertyReader.getJacarsUsername(), PropertyReader.getJacarsPassword(), PropertyReader.getJacarsTimeout());

		As2Server as2Server = db
				.createOrGetServer(
						eas2s.getLicenseManager().getMyIPAddress(),
						eas2s.getLicenseManager().getMyPortNoHttp());
		// An exception here aborts construction, so every later use of serverId sees a non-null
		// value.
		serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
	}
	
	/**
	 * The steps run in a fixed order: addresses and partner, then partner checks, then message id,
	 * then decoding, then MDN detection, then one of the three processing paths. Each later step
	 * reads fields set by the earlier ones.
	 */
	public void process() throws MessagingException {
		IOTrace ioTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
		ioTrace.prepareTrace(msg);

		DeEnveloper deEnveloper = new DeEnveloper();

		boolean isReport = false;

		// Only the first From address is used as the AS2-From id.
		sourceAs2Id = getFromAddress();

		destinationAs2Id = null;
		partner = null;

		// To is searched before Cc, and the first address that yields a partner wins. With To [a,
		// b] and a partner found only for b, destinationAs2Id is b and the Cc loop changes
		// nothing. If no address matches, destinationAs2Id keeps the last address tried.
		ArrayList<String> toAddresses = getToAddresses();
		findPartnerAndAs2To(toAddresses);
		ArrayList<String> ccAddresses = getCcAddresses();
		findPartnerAndAs2To(ccAddresses);
		// Reply-To addresses are only passed on in the attributes and play no part in the partner
		// lookup.
		ArrayList<String> replyToAddresses = getReplyToAddresses();

		logger.info("AS2-From: {}", sourceAs2Id);
		logger.info("AS2-To: {}", destinationAs2Id);

		ioTrace.attachPartner(partner);

		// Runs before decoding so that partner-not-found and partner-disabled flags reach
		// MimeDecoder through errorState.
		checkIfPartnerFoundAndEnabled();

		String msgid = getMessageId();
		String subject = getSubject();

		// The core id is the key under which receive transactions are stored and duplicates are
		// detected.
		coreMsgId = Helper.getCoreId(msgid);

		// Only the presence of the header counts, not its value. It matters when the partner's
		// receipt mode is 1.
		boolean notification = (msg.getHeader("disposition-notification-to",
				null) != null);

		MimeDecoder mimeDecoder = new MimeDecoder(partner);
		mimeDecoder.setCurrentErrorState(errorState);
		mimeDecoder.decodeData(msg);
		MimeMessage decodedMessage = mimeDecoder.getResult();
		errorState = mimeDecoder.getErrorState();

		// Errors while scanning the report are swallowed. isReport is set before the parts are
		// converted, so a report that fails to scan still takes the MDN path with whatever headers
		// were collected.
		try {
		  // MDN?
		  if ( decodedMessage.isMimeType("multipart/report") ) {
		  	isReport = true;
		  	logger.info("received MDN for mail");
		  	ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(decodedMessage);
		  	for ( MimeHelper.BinaryMailBodyPart mdnPart : mdnParts )
		  		deEnveloper.scanMdn(mdnPart.getContent());
		  }
		} catch ( Exception e ) {
			if ( logger.isDebugEnabled() ) e.printStackTrace();
		}

    logger.info("received mail message (size: {} bytes, Message-ID: {})", mimeDecoder.getFileSize(), coreMsgId);

    ReceivedSmtpMessageAttributes atts = new ReceivedSmtpMessageAttributes();
    atts.setSignCertSerialNumber(mimeDecoder.getVerifiedCertSerialNumber());
    atts.setSignCertAlias(mimeDecoder.getVerifiedCertKeyAlias());
    atts.setToAddresses(toAddresses);
    atts.setCcAddresses(ccAddresses);
    atts.setReplyToAddresses(replyToAddresses);
    atts.setSendMDN(notification);
    atts.setPartner(partner);
		if ( isReport ) {
			try {
				updateTransaction(deEnveloper, decodedMessage, atts);

				// write trace
				ioTrace.setErrorState(errorState.hasError() && !errorState.isPartnerDisabledErr());
				ioTrace.writeTraceToFile();
			} finally {
				Logging.resetTransactionParameter();
			}
		} else if ( atts.getPartner() != null && atts.getPartner().isReceiveDisabled() && partner.getStopReceiving() == 1) {
			// reception completely disabled for the partner:
			// - no message is accepted
			// - no information is entered into the database
			logger.warn("Message reception is completely disabled for the partner. " +
					"The received message (Message-ID: {}) is discarded.", coreMsgId);
			ioTrace.disposeTrace();
		} else {
			// The finally clears the logging transaction parameters that createTransaction sets,
			// even when saving or acknowledging throws.
			try {
				Transaction t = createTransaction(ioTrace, subject, mimeDecoder, decodedMessage, atts);				
				ioTrace.setErrorState(errorState.hasError() && !errorState.isPartnerDisabledErr());
				ioTrace.writeTraceToFile();

				// now create MDN
				createAcknowledgement(notification, t);
				PartnerStatusManager.recordIncomingTransfer(t, sourceAs2Id, null);
			} finally {
				Logging.resetTransactionParameter();
			}
		}
	}

	/**
	 * done is 0 while a receipt is still to be sent and 1 otherwise. The MDN file is written now
	 * unless the partner's setting postpones it until a command runs. The transaction update runs
	 * only after the MDN step succeeds. An IOException is logged and the method returns without
	 * that update.
	 */
	private void createAcknowledgement(boolean notification, Transaction t) {
		try {
			t.setInprocess(0);
			boolean sendSMPTReceipt = isSendSMPTReceipt(notification);
			t.setDone( sendSMPTReceipt ? 0 : 1 );
			if ( sendSMPTReceipt && !Helper.postponeAsyncMdnUntilCommandExecution(partner) ) {
				OutgoingMdnCreator omc = new OutgoingMdnCreator(t);
				String receiptText = (partner == null) ? null : partner.getReceiptText();
				omc.createMdnFile( errorState, receiptText );
			}
			logger.info("received message - {}", sendSMPTReceipt ? "MDN will be sent later" : "MDN will not be sent");
			db.updateTransaction(t);
		} catch (IOException e) {
			if ( logger.isDebugEnabled() ) e.printStackTrace();
			logger.error("problems during MDN generation");
		}
	}

	/**
	 * With no partner, the global bounce setting decides. Receipt mode 2 always sends, mode 1
	 * sends only when the sender asked for notification, and any other mode never sends.
	 */
	private boolean isSendSMPTReceipt( boolean notification ) {
		if ( partner == null )
			return PropertyReader.isMailNonDeliveryBounce();
		else if ( partner.getReceiptMode() == 2 )
			return true;
		else if ( partner.getReceiptMode() == 1 )
			return notification;
		else
			return false;
	}

	/**
	 * The global lock makes writing a new transaction and resolving a clash with an existing
	 * message id a single step for concurrent receivers. A clash is accepted as a retransmission
	 * only if the stored receive transaction has error != 0 and done == 0. For example, error 1
	 * and done 0 is reprocessed with a new docid, while error 0 is treated as a duplicate.
	 */
	private Transaction createTransaction(IOTrace ioTrace,
			String subject,
			MimeDecoder mimeDecoder,
			MimeMessage decodedMessage,
			ReceivedSmtpMessageAttributes atts) {
		Transaction t;
		synchronized ( Transaction.getGlobalTransactionLock() ) {
			boolean newTransaction = false;
			boolean mayTransmit = false;
			try {
				t = newTransaction(subject, mimeDecoder);
				db.writeTransaction(t);
				newTransaction = true;
				mayTransmit = true;
			} catch ( DuplicateKeyException ex ) {
				// Looks up the existing receive-direction ("R") transaction with the same core
				// message id.
				t = db.getTransactionFromMsgId(coreMsgId, "R");
				if ( t.getError() != 0 && t.getDone() == 0 )
					mayTransmit = true;
			}

			Logging.setTransactionParameter(t);

			if ( mayTransmit ) {
				if ( !newTransaction )
					logger.warn("re-transmission granted for Message-ID: {}", t.getMsgid());
				// Status, error and description are reset so that a retransmission of a failed
				// message starts clean. Only the current errorState can mark it erroneous again.
				t.setStatus(1);
				t.setInprocess(0);
				t.setError(0);
				t.setDescr("");
				if ( errorState.hasError() ) {
					t.setError(1);
					t.setDescr("LOCAL: " + errorState.getErrorMessage());
				}
				// Each accepted transmission, new or retried, gets a fresh docid from the server's
				// sequence, and orgDocid mirrors it.
				t.setDocid(db.getNextDocId(serverId));
				t.setOrgDocid(t.getDocid());
				
				Logging.setTransactionParameter(t);
				logger.info("generated docid: {}", t.getOrgDocid());

				db.updateTransaction(t);
			} else {
				logger.warn("duplicate message, Message-ID: {}", t.getMsgid());
				// The duplicate flag makes hasError true, so the save block below is skipped
				// unless the partner-not-found flag is also set.
				errorState.setDuplicateErr(true);
				errorState.setErrorMessage("duplicate message, Message-ID: " + t.getMsgid());
				t.setDescr("LOCAL: " + errorState.getErrorMessage());
			}

			atts.setTransaction(t);

			// The partner-not-found flag does not block saving, so mail from an unknown partner is
			// still stored. A disabled partner, a decoding error or a duplicate without that flag
			// skips saving.
			if ( !errorState.hasError() || errorState.isPartnerErr() ) {
				MessageSaver.FileInfo[] usedFileNames = saveMessage(ioTrace, decodedMessage, atts);
				t.setName(usedFileNames[0].getPhysfile());
				// Several files get one multifile row each, with its own checksum and archive
				// call. A single file puts its checksum on the transaction itself, and its name
				// becomes the transaction name.
				if ( usedFileNames.length > 1 ) {
					t.setMultifile(1);
					createMultifileEntries(t, atts.getPartner(), usedFileNames);
				} else {
					storeChecksum(t, usedFileNames[0]);
					archiveService.archiveFile(t, atts.getPartner(), usedFileNames[0]);
				}
				t.setAs2Name(usedFileNames[0].getAs2name());

				TTEvent event = TTEventFactory.createFileDeliveredEvent(t, partner, usedFileNames);
				TTHandler.queueEvent(event);

				db.updateTransaction(t);
			}
		}
		// silently ignore duplicate messages, if configured accordingly
		if ( errorState.hasError() ) {
			if ( errorState.isDuplicateErr() && !treatDuplicateMessageAsError )
				logger.warn("received duplicate message (Message-ID: {}) - silently ignoring", t.getMsgid());
			else {
				logger.warn("transaction is erroneous - sending operator mail");
		    	OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);
		    }
		}
		
		TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
		TTHandler.queueEvent(event);
		return t;
	}

	private void storeChecksum(ChecksumAware checksumAwareEntity, MessageSaver.FileInfo fileInfo) {
		checksumAwareEntity.setChecksumAlgorithm(fileInfo.getChecksumAlgorithm());
		checksumAwareEntity.setChecksumDigest(fileInfo.getChecksumDigest());
	}

	private MessageSaver.FileInfo[] saveMessage(
			IOTrace ioTrace, 
			MimeMessage decodedMessage, 
			ReceivedSmtpMessageAttributes atts) {
		MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(serverId));
		ms.saveDataToFileSystem(decodedMessage, Optional.of(ioTrace));
		return ms.getUsedFileNames();
	}

	/**
	 * Existing multifile rows for the transaction are deleted first, so an accepted retransmission
	 * replaces the earlier file list instead of adding to it.
	 */
	private void createMultifileEntries(Transaction t, Partner partner, MessageSaver.FileInfo[] usedFileNames) {
		db.delMultifile(t.getId());
		for (MessageSaver.FileInfo fi : usedFileNames) {
			Multifile mf = new Multifile();
			mf.setTid(t.getId());
			mf.setName(fi.getPhysfile());
			mf.setAs2name(fi.getAs2name());
			mf.setContType(fi.getContType());
			mf.setContId(fi.getContId());
			mf.setSize(fi.getFileSize());
			storeChecksum(mf, fi);
			archiveService.archiveFile(t, partner, fi);
			db.writeMultifile(mf);
		}
	}

	/**
	 * original-message-id is preferred and message-id is the fallback. If neither is present, a
	 * random UUID is looked up instead of null.
	 */
	private void updateTransaction(DeEnveloper deEnveloper,
			MimeMessage decodedMessage,
			ReceivedSmtpMessageAttributes atts) {
		String origmsgid = deEnveloper.getHeaderValue("mdn_original-message-id");
	    if ( origmsgid == null )
			origmsgid = deEnveloper.getHeaderValue("mdn_message-id");

	    String coreOrigMsgId = UUID.randomUUID().toString();	// Default, if no original message id can be determined.
	    if ( origmsgid != null )
	    	coreOrigMsgId = Helper.getCoreId(origmsgid);
		logger.info("MDN for MSGID: {}", coreOrigMsgId);

		String disposition = deEnveloper.getHeaderValue("mdn_disposition");

		DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
		String smtpReceiptAction = deEnveloper.getHeaderValue("mdn_action");
		String smtpReceiptStatus = deEnveloper.getHeaderValue("mdn_status");
		String smtpReceiptDiag = deEnveloper.getHeaderValue("mdn_diagnostic-code");
		logger.debug("SMTP receipt action: {}", smtpReceiptAction);
		logger.debug("SMTP receipt status: {}", smtpReceiptStatus);
		logger.debug("SMTP receipt diag: {}", smtpReceiptDiag);

		// An action of "failed" overrides the parsed disposition. Its text is the diagnostic code,
		// or the status when no diagnostic code is present.
		if ( smtpReceiptAction != null && smtpReceiptAction.equalsIgnoreCase("failed") ) {
			mdnDisposition.type = DeEnveloper.MdnDisposition.DispositionType.failed;
			mdnDisposition.text = smtpReceiptDiag;
			if ( mdnDisposition.text == null )
				mdnDisposition.text = smtpReceiptStatus;
		}

		Transaction t;
		// Only sent ("S") transactions are searched. A status 1 transaction without an MDN
		// timeout, and a status 3 transaction, are not changed in the database. The MDN event and
		// the partner statistics are recorded only for a transaction that is found.
		if ( (t = db.getTransactionFromMsgId(coreOrigMsgId, "S")) != null ) {
			Logging.setTransactionParameter(t);

			if ( t.getStatus() == 1 && t.getMdntimeout() == 0 )
				handleUnexpectedReport( mdnDisposition, t, atts, "Received report for a transaction for which no MDN is configured" );
			else if ( t.getStatus() == 3 )
				handleUnexpectedReport( mdnDisposition, t, atts, "Received report for already closed transaction" );
			else
				updateTransactionFromMdn(decodedMessage, atts, mdnDisposition, t);

			TTEvent event = TTEventFactory.createMdnRcvEvent(t, partner, disposition, origmsgid);
			TTHandler.queueEvent(event);
			PartnerStatusManager.recordIncomingTransfer(t, sourceAs2Id, null);
		} else {
			// strange situation!
			logger.warn("** STRANGE! - RECEIVED MSG ID UNKNOWN **");
			// now simulate a transaction that was not found.
			t = new Transaction();
		    // This placeholder is never written to the database. It only gives the trace and the
		    // attributes the ids of this mail.
		    t.setMyid(destinationAs2Id);
		    t.setHisid(sourceAs2Id);
		    t.setMsgid(coreMsgId);
			atts.setTransaction(t);
		}
	}

	/**
	 * Only a failed disposition marks the transaction as erroneous and sends an MDN operator mail.
	 * The changes stay in memory, since no database update is made here.
	 */
	private static void handleUnexpectedReport( DeEnveloper.MdnDisposition mdnDisposition,
			Transaction t,
			ReceivedSmtpMessageAttributes atts,
			String message ) {
		if ( mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed ) {
			t.setError(1);
			t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
			logger.warn("{} - sending operator mail", message);
			OperatorMailCreator.createMdnErrorOperatorMail(atts.getPartner(), t);
		} else
			logger.debug("{}.", message);
	}

	/**
	 * When no recipient matched a partner, the partner is taken from the stored transaction's pid
	 * so that the report file and the mails have one. A successful MDN clears any earlier error. A
	 * failed one sets error 1 and forces an operator mail. processedWarning only records the text.
	 * In every case the transaction is closed with done 1 and status 3 before the lock is
	 * released.
	 */
	private void updateTransactionFromMdn(MimeMessage decodedMessage,
			ReceivedSmtpMessageAttributes atts,
			DeEnveloper.MdnDisposition mdnDisposition, 
			Transaction t) {
		if ( partner == null ) {
			partner = db.getPartner(t.getPid());
			atts.setPartner(partner);
		}

		// lock original transaction
		RetryCandidate acknowledgedItem = new RetryCandidate(db, t);
		TransactionLock lock = new TransactionLock(t, true);

		atts.setTransaction(t);
		t.setMdntimeout(0);
		t.setDescr("");
		t.setError(0);
		if ( mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed ) {
			t.setError(1);
			t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
			logger.warn("transaction is erroneous - sending operator mail");
			OperatorMailCreator.forceCreateTransactionErrorOperatorMail(partner, t);
		}
		if ( mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning ) {
			t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
		}
		t.setInprocess(0);
		t.setDone(1);
		t.setStatus(3);
		logger.debug("-- updating transaction --");
		db.updateTransaction(t);
		if ( PropertyReader.isInterfaceMdnWriteRes() ) {
			ReportSaver rs = new ReportSaver(atts);
			rs.saveDataToFileSystem(decodedMessage);
		}
		// The MDN itself is stored only when requestdr is above 1. A delivery report is created
		// only when the transaction ended without error.
		if ( t.getRequestdr() > 1 )
			MdnMessages.storeMdnMessage(t.getId(), decodedMessage);
		if ( t.getError() == 0 )
			acknowledgedItem.createDeliveryReport();
		lock.release();
	}

	/**
	 * Stops looking once partner is non-null, so a second call after a match changes neither
	 * field.
	 */
	private void findPartnerAndAs2To(ArrayList<String> toAddresses) {
		for ( String address: toAddresses ) {
			if ( partner == null ) {
				destinationAs2Id = address;
				partner = db.getPartner(destinationAs2Id, sourceAs2Id, allowWorldWildcard);
			}
		}
	}

	/**
	 * Enabled values 1 and 3 count as active. Any other value, such as 0 or 2, sets the
	 * partner-disabled error.
	 */
	private void checkIfPartnerFoundAndEnabled() {
		if ( partner == null ) {
			logger.warn("partner not found in e-AS2 configuration");
			errorState.setPartnerErr(true);
			errorState.setErrorMessage("partner not found in config database");
		} else if ( partner.getEnabled() != 1 && partner.getEnabled() != 3 ) {
			logger.warn("partner '{}' disabled in e-AS2 configuration", partner.getPid());
			errorState.setPartnerDisabledErr(true);
			errorState.setErrorMessage("partner disabled in config database");
		}
	}

	/**
	 * Each address is cast to InternetAddress. A missing header gives an empty list rather than
	 * null.
	 */
	private ArrayList<String> getReplyToAddresses() throws MessagingException {
		ArrayList<String> replyToAddresses = new ArrayList<String>();
		Address[] r2s = msg.getReplyTo();
		if ( r2s != null ) {
			for (Address a : r2s) {
				InternetAddress recipient = (InternetAddress) a;
				replyToAddresses.add(recipient.getAddress());
			}
		}
		return replyToAddresses;
	}

	private ArrayList<String> getCcAddresses() throws MessagingException {
		ArrayList<String> ccAddresses = new ArrayList<String>();
		Address[] ccs = msg.getRecipients(Message.RecipientType.CC);
		if ( ccs != null ) {
			for (Address a : ccs) {
				InternetAddress recipient = (InternetAddress) a;
				ccAddresses.add(recipient.getAddress());
			}
		}
		return ccAddresses;
	}

	private ArrayList<String> getToAddresses() throws MessagingException {
		ArrayList<String> toAddresses = new ArrayList<String>();
		Address[] tos = msg.getRecipients(Message.RecipientType.TO);
		if ( tos != null ) {
			for (Address a : tos) {
				InternetAddress recipient = (InternetAddress) a;
				toAddresses.add(recipient.getAddress());
			}
		}
		return toAddresses;
	}

	private String getFromAddress() throws MessagingException {
		InternetAddress ia = ((InternetAddress) msg.getFrom()[0]);
		return ia.getAddress();
	}

	/**
	 * A missing Message-ID is replaced by a generated id built from a timestamp and a sequence
	 * number, in the same angle-bracket form as the header.
	 */
	private String getMessageId() throws MessagingException {
		String msgid = msg.getHeader("message-id", null);
		if (msgid == null)
			msgid = "<MAIL-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + ">";
		return msgid;
	}

	/**
	 * Encoded words are decoded. If the charset is unsupported, the raw header text is kept. CR-LF
	 * pairs are removed so a folded subject becomes one line.
	 */
	private String getSubject() throws MessagingException  {
		String subject = msg.getHeader("subject", null);
		if (subject != null) {
			// decode subject
			try {
				subject = MimeUtility.decodeText(subject);
			} catch (UnsupportedEncodingException e) {
			}
			// remove CR-LF
			subject = subject.replace("\r\n", "");
		}
		return subject;
	}

	/**
	 * Builds an unsaved receive transaction. Without a partner it is marked erroneous from the
	 * start. The interface root is copied only when the secondary interface root is active.
	 */
	private Transaction newTransaction(String subject, MimeDecoder mimeDecoder) {
		Transaction t = new Transaction();
		t.setError(0);
		t.setSmtp(1);
		t.setDescr("");
		t.setDir("R");
		t.setMsgid(coreMsgId);
		t.setSize(mimeDecoder.getFileSize());
		t.setSubject(subject);
		t.setMyid(destinationAs2Id);
		t.setHisid(sourceAs2Id);

        if (partner != null) {
            t.setPid(partner.getPid());
            t.setMailsrv(partner.getMailsrv());
            if (PropertyReader.isSecondaryInterfaceRootActive()) {
                t.setInterfaceRoot(partner.getInterfaceRoot());
                t.setInterfaceUsage(partner);
            }
        }
        else {
            t.setError(1);
            t.setDescr("LOCAL: partner profile not found");
        }

        t.setServerId(serverId);
        return t;
	}
}
