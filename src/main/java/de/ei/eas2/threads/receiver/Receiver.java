/*
 * Handles one incoming AS2 or plain HTTP connection per thread: it reads and decodes the request,
 * looks up the partner, and then takes one of four paths. An MDN is applied to the matching sent
 * transaction, a fetch request updates the partner's address, a partner with reception stopped
 * gets a 503, and any other message is stored as a new or re-transmitted received transaction and
 * answered with an ACK or MDN. run drives these steps in order: register, read, decode, branch,
 * write the IO trace, close, unregister. One ErrorState object travels through partner lookup,
 * decoding, transaction handling and the reply, so an earlier failure shapes both the stored
 * status and the HTTP answer. Static counters guarded by the maxActiveReached monitor track
 * running receivers so callers can refuse connections once the configured limit is met.
 */
package de.ei.eas2.threads.receiver;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.Bool;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.CertificateSaver;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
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
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Receiver extends Eas2Thread {
    private static final Logger logger = LoggerFactory.getLogger(Receiver.class);
    /**
     * Regex character class matching one backslash; replaceAll with it strips backslashes from
     * message ids, and the same stripping is used for storing and for the duplicate lookup so both
     * use the same key.
     */
    private static final String BACKSLASH = "[\\\\]";
    /**
     * Read once at class load; when false, a duplicate message is only logged and no operator mail
     * is created for it.
     */
    private static final boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();
    /**
     * Doubles as the flag that isMaxActiveReached reads and as the monitor that guards
     * currentlyActive and maxThreadsActivatedInParallel.
     */
    private static final Bool maxActiveReached = new Bool();
    /**
     * Only feeds thread names and is never decremented.
     */
    private static final AtomicInteger currentNumber = new AtomicInteger();
    /**
     * Number of receivers between register and unregister; changed only while holding the
     * maxActiveReached monitor.
     */
    private static int currentlyActive = 0;
    /**
     * Stays Integer.MAX_VALUE when the property cannot be parsed, which means no practical limit.
     */
    private static int maxActiveAllowed;
    /**
     * High-water mark of currentlyActive since the last logMaxReceiversActivatedInParallel call,
     * which resets it to zero.
     */
    private static int maxThreadsActivatedInParallel = 0;
    /**
     * Throttles the limit-reached operator mail; null when the repeat property is not a number,
     * which turns that mail off.
     */
    private static RepetitionCalculator mailRepetition;

    static {
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // property ends up unlimited as well.
            maxActiveAllowed = Integer.parseInt(PropertyReader.getLimitIncomingAs2());
        } catch (NumberFormatException e) {
            maxActiveAllowed = Integer.MAX_VALUE;
        }
        try {
            int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
            mailRepetition = new RepetitionCalculator(mailRepeat);
        } catch (NumberFormatException e) {
            mailRepetition = null;
        }
    }

    private final IOHandler ioHandler;
    private final Long serverId;
    private final Database db;
    private final ArchiveService archiveService;

    /**
     * Each receiver builds its own Database and ArchiveService; the server row for this host's
     * address and HTTP port is created or fetched because its id stamps new transactions, doc ids,
     * envelopes and saved files.
     */
    public Receiver(IOHandler ioHandler) {
        this.ioHandler = ioHandler;
        this.db = new Database();
        archiveService = new ArchiveService(
            PropertyReader.getJacarsHost(),
            PropertyReader.getJacarsPort(),
            PropertyReader.getJacarsScheme(),
            PropertyReader.getJacarsUsername(),
            PropertyReader.getJacarsPassword(),
            PropertyReader.getJacarsTimeout());
        As2Server as2Server = db.createOrGetServer(
            eas2s.getLicenseManager().getMyIPAddress(),
            eas2s.getLicenseManager().getMyPortNoHttp()
        );
        // Construction fails with IllegalArgumentException when the server record comes back
        // without an id.
        this.serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
    }

    @Override
    protected String getThreadName() {
        // Atomic increment keeps names like RCV-1, RCV-2 distinct when threads are named
        // concurrently.
        return "RCV-" + currentNumber.incrementAndGet();
    }

    @Override
    protected boolean register() {
        // The count rises before super.register is asked; with a limit of 3 the flag goes up when
        // the third receiver registers (3 >= 3), so new connections are refused while three run.
        synchronized (maxActiveReached) {
            currentlyActive++;
            if (currentlyActive >= maxActiveAllowed) {
                maxActiveReached.set(true);
            }
            if (currentlyActive > maxThreadsActivatedInParallel) {
                maxThreadsActivatedInParallel = currentlyActive;
            }
        }
        return super.register();
    }

    @Override
    protected void unregister() {
        // Mirrors register: with a limit of 3, dropping from 3 to 2 active clears the flag again.
        synchronized (maxActiveReached) {
            currentlyActive--;
            if (currentlyActive < maxActiveAllowed) {
                maxActiveReached.set(false);
            }
        }
        super.unregister();
    }

    /**
     * Reads the flag without taking the monitor; each call that sees the limit may also create an
     * operator mail when the repetition calculator allows it, so calling this has a side effect.
     */
    public static boolean isMaxActiveReached() {
        if (maxActiveReached.booleanValue()) {
            if (mailRepetition != null && mailRepetition.repeat()) {
                OperatorMailCreator.createReceiveTransferThreadLimitOperatorMail("AS2");
            }
            return true;
        }
        return false;
    }

    public static void logMaxReceiversActivatedInParallel() {
        // Logging and resetting under the monitor keeps a concurrent register from updating the
        // mark between the two steps.
        synchronized (maxActiveReached) {
            logger.info("max parallel AS2 receive threads: {}", maxThreadsActivatedInParallel);
            maxThreadsActivatedInParallel = 0;
        }
    }

    @Override
    public void run() {
        // When registration is refused the thread leaves without touching the connection or the
        // counters' decrement path.
        boolean ok = register();
        if (!ok) {
            return;
        }
        logger.info("### START RECEIVER THREAD ###");
        logger.info("protocol: HTTP{}, local port: {}, remote host: {}",
            ioHandler.isSsl() ? "/S" : "",
            ioHandler.getLocalPort(),
            ioHandler.getRemoteAddress());
        IOTrace ioRcvTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        ErrorState err = new ErrorState();

        DeEnveloper deEnveloper = new DeEnveloper(ioHandler);
        // readMessage returns null after any read failure and has already answered or traced as
        // needed, so only closing and unregistering remain.
        MimeMessage rawMesg = readMessage(deEnveloper, ioRcvTrace);
        if (rawMesg == null) {
            // no message could be read
            ioHandler.close();
            logger.info("### END RECEIVER THREAD ###");
            unregister();
            return;
        }

        // Quotes are removed before the lookup because AS2 ids may arrive as quoted strings.
        String as2from = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-from"));
        String as2to = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-to"));
        // May return null even for a configured partner, when its HTTP-upload setting does not
        // match the request; err records the reason.
        Partner partner = getPartner(as2to, as2from, err, deEnveloper.isHttpUpload());

        ioRcvTrace.attachPartner(partner);
        String msgid = deEnveloper.getHeaderValue("message-id");
        if (msgid == null) {
            // in case of http upload, try to build some sort of home-made msg-id
            msgid = "<UPLOAD-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + ">";
        }
        String subject = getSubject(deEnveloper);

        // The core id is the key later used for the duplicate check and stored as the
        // transaction's message id.
        String coreMsgId = Helper.getCoreId(msgid);

        // The mere presence of e-i-extension-fetch selects the fetch branch below; host, port and
        // URI are read only there.
        String fetchrequest = deEnveloper.getHeaderValue("e-i-extension-fetch");
        String fetchhost = deEnveloper.getHeaderValue("e-i-extension-fetch-host");
        String fetchport = deEnveloper.getHeaderValue("e-i-extension-fetch-port");
        String fetchuri = deEnveloper.getHeaderValue("e-i-extension-fetch-uri");

        String notification = deEnveloper.getHeaderValue("disposition-notification-to");

        String dispNotOptions = deEnveloper.getHeaderValue("disposition-notification-options");

        // A receipt-delivery-option asks for an asynchronous MDN to the given URL; without it any
        // MDN goes back on this connection.
        String receiptOption = deEnveloper.getHeaderValue("receipt-delivery-option");

        DeEnveloper.UrlSpec mdnUrl = getMdnUrl(receiptOption, deEnveloper);

        DeEnveloper.MICSpec micRequest = null;
        String micAlg = null;
        // When no MIC request can be parsed, dispNotOptions is nulled so newTransaction sets
        // signmdn to 0 and the MDN goes out unsigned.
        if (dispNotOptions != null) {
            micRequest = DeEnveloper.getMicFromDNO(dispNotOptions);
            if (micRequest != null) {
                micAlg = DeEnveloper.getMicAlgFromSpec(micRequest);

                logger.debug("MIC requested: {}", micRequest.getMic());
                logger.debug("MIC algorithm: {}", micAlg);
            } else {
                dispNotOptions = null; // no usable MIC request - MDN will not be signed
            }
        }

        // The decoder gets the partner for key lookup plus the current error state, and the error
        // state is read back afterwards because decoding may replace it.
        MimeDecoder mimeDecoder = new MimeDecoder(partner);
        mimeDecoder.setCurrentErrorState(err);
        mimeDecoder.setMicRequest(micRequest);
        mimeDecoder.decodeData(rawMesg);

        MimeMessage mesg = mimeDecoder.getResult();
        err = mimeDecoder.getErrorState();
        String remoteServerIdentification = deEnveloper.getRemoteServerIdentification();

        // A multipart/report body is treated as an MDN, whatever the headers say.
        boolean isReport = isReport(mesg);

        if (isReport) {
            logger.info("MDN received from {}", remoteServerIdentification);
            // scanMdn fills header values such as mdn_original-message-id and mdn_disposition, so
            // it must run before those are read below and in updateTransaction.
            retrieveMdnInfos(mesg, deEnveloper);
        } else {
            logger.info("message received from {}", remoteServerIdentification);
        }

        String origmsgid = deEnveloper.getHeaderValue("mdn_original-message-id");
        // A random UUID gives the MDN lookup a non-null key when the original message id is
        // missing.
        String coreOrigMsgId = (origmsgid == null) ? UUID.randomUUID().toString() : Helper.getCoreId(origmsgid);

        // Reports without any file name get "mdn"; other messages may keep null.
        String sndrfile = getSenderFilename(mesg, deEnveloper, isReport);

        if (fetchrequest == null) {
            logger.info("received file '{}' ({} bytes, Message-ID: {})",
                sndrfile, mimeDecoder.getFileSize(), coreMsgId);
        } else {
            logger.info("received fetch request");
        }

        ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
        atts.setSignCertSerialNumber(mimeDecoder.getVerifiedCertSerialNumber());
        atts.setSignCertAlias(mimeDecoder.getVerifiedCertKeyAlias());
        // An MDN is flagged for sending only when both the notification request and the receipt
        // delivery option are present, the asynchronous case.
        atts.setSendMDN(notification != null && receiptOption != null);

        atts.setPartner(partner);

        // Branch order matters: an MDN is recognised before a fetch header is considered, and the
        // stopped-partner check comes only after both.
        if (isReport) {
            // ######################## >>>>>>
            try {
                Transaction t = updateTransaction(coreOrigMsgId, deEnveloper, atts, err, partner, mesg,
                    rawMesg);
                // The trace is flagged as erroneous for any error except a disabled partner, so
                // rejected traffic from disabled partners is not marked as an IO problem.
                ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
                ioRcvTrace.writeTraceToFile();
                PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
            } finally {
                // So that future log entries will not use this transaction's Id anymore!
                Logging.resetTransactionParameter();
            }
            // ######################## <<<<<<
        } else if (fetchrequest != null) {
            // ######################## >>>>>>
            Transaction t = handleFetchRequest(fetchhost, fetchport, fetchuri, partner, err);
            ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
            ioRcvTrace.writeTraceToFile();
            PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
            // ######################## <<<<<<
        } else if (partner != null && partner.isReceiveDisabled() && partner.getStopReceiving() == 1) {
            // ######################## >>>>>>
            confirmMessageRejection();
            logger.warn("Message reception is completely disabled for the partner. The received message (Message-ID: {}) is discarded.", coreMsgId);
            // No transaction, file or trace is kept for a discarded message.
            ioRcvTrace.disposeTrace();
            // ######################## <<<<<<
        } else {
            // ######################## >>>>>>
            try {
                Transaction t = createTransaction(as2from, as2to, partner, subject, coreMsgId,
                    dispNotOptions, mdnUrl, micAlg, mimeDecoder, sndrfile, deEnveloper, err, atts, mesg, ioRcvTrace,
                    notification, receiptOption, msgid);
                ioRcvTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
                ioRcvTrace.writeTraceToFile();
                PartnerStatusManager.recordIncomingTransfer(t, ioHandler.getRemoteAddress(), remoteServerIdentification);
            } finally {
                // So that future log entries will not use this transaction's Id anymore!
                Logging.resetTransactionParameter();
            }
            // ######################## <<<<<<
        }
        // The connection is closed only after the branch has written its reply.
        ioHandler.close();

        logger.info("### END RECEIVER THREAD ###");

        unregister();
    }

    /**
     * Returns null when no receipt option was sent or it holds no parsable URL; the debug lines
     * only describe the parsed target.
     */
    private DeEnveloper.UrlSpec getMdnUrl(String receiptOption, DeEnveloper deEnveloper) {
        if (receiptOption != null) {
            DeEnveloper.UrlSpec mdnUrl = deEnveloper.getUrlFromRDO(receiptOption);
            if (mdnUrl != null) {
                logger.debug("MDN URL, server: {}", mdnUrl.getServer());
                logger.debug("MDN URL, port: {}", mdnUrl.getPortno());
                logger.debug("MDN URL, URI: {}", mdnUrl.getUri());
                logger.debug("MDN URL, email: {}", mdnUrl.getEmail());
                logger.debug("MDN URL, SSL: {}", mdnUrl.isSsl());
            }
            return mdnUrl;
        }
        return null;
    }

    private String getSubject(DeEnveloper deEnveloper) {
        String subject = deEnveloper.getHeaderValue("subject");
        if (subject != null) {
            try {
                // Decodes RFC 2047 encoded words such as =?UTF-8?Q?...?=; an unknown charset keeps
                // the raw header text.
                subject = javax.mail.internet.MimeUtility.decodeText(subject);
            } catch (java.io.UnsupportedEncodingException ee) {
                // ignore
            }
        }
        return subject;
    }

    /**
     * MDNs are answered with a plain HTTP acknowledgement regardless of how they were processed.
     */
    private void confirmReportReception(Transaction t) {
        try {
            ioHandler.writeFile(Enveloper.httpAck());
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("lost communication session");
        }
    }

    private void confirmFetchRequest(Transaction t, ErrorState err) {
        try {
            logger.debug("FETCH REQUEST - SENDING ACK");
            // The response carries the status text left in err, for example "200 OK" from
            // verifyFetchRequest or "401 Unauthorized - profile not found".
            ioHandler.writeFile(Enveloper.httpAck(err.getErrorMessage()));
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("lost communication session");
        }
    }

    private void confirmMessageRejection() {
        try {
            // Same 503 answer as sendNAck, used when reception is stopped before any transaction
            // exists.
            ioHandler.writeFile(Enveloper.httpNoService("503 - Service Unavailable - Partner Disabled"));
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("lost communication session");
        }
    }

    private void confirmMessageReception(ErrorState err, Partner partner, Transaction t,
                                         String notification, String receiptOption, String msgid) {
        try {
            // Reply choice: partner enabled 0 gets a 503 and a not-acknowledged record; no
            // disposition-notification-to gets a plain ACK and status 2; notification without
            // receipt option gets a synchronous MDN and status 3; both headers lead to an ACK now
            // and an MDN later.
            if (partner != null && partner.getEnabled() == 0) {
                // Partner disabled - send Service Unavailable
                sendNAck(t);
                // Each update follows its send, so when writing to the connection throws, the
                // transaction status for that branch is left unchanged.
                updateTransactionAsNotAcknowledged(t);
            } else if (notification == null) {
                // Sending Synchronous ACK
                sendAck(t);
                updateTransactionAsAcknowledged(t, 2);
            } else if (receiptOption == null) {
                // Sending Synchronous MDN
                sendSyncMdn(t, partner == null ? new Partner() : partner, err, msgid);
                updateTransactionAsAcknowledged(t, 3);
            } else {
                prepareAsyncMdn(t, err, partner);
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("lost communication session");
        } catch (java.lang.Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("problems during MDN signature generation");
        }
    }

    private void sendNAck(Transaction t) throws IOException {
        logger.info("received message - partner disabled - sending negative ACK");
        ioHandler.writeFile(Enveloper.httpNoService("503 - Service Unavailable - Partner Disabled"));
    }

    private void updateTransactionAsNotAcknowledged(Transaction t) {
        // A transaction left in status 8 is one that createTransaction later lets the same message
        // id be processed again.
        t.setStatus(8);
        t.setError(1);
        t.setDone(1);
        t.setInprocess(0);
        db.updateTransaction(t);
    }

    private void sendSyncMdn(Transaction t, Partner partner, ErrorState err, String msgid) throws java.lang.Exception {
        logger.debug("preparing MDN");
        // The MDN's ids are copied from the transaction so its AS2 from and to mirror the received
        // message.
        partner.setMyid(t.getMyid());
        partner.setHisid(t.getHisid());

        Enveloper enveloper = new Enveloper(Optional.ofNullable(serverId));
        enveloper.setPartner(partner);
        enveloper.setOrigMsgid(msgid);
        // The MIC and algorithm come from decoding the received message; the last argument tells
        // the enveloper whether a signed MDN is being built.
        byte[] httpenv = enveloper.createMDN(err, t.getMic(), t.getMicalg(), t.getSignmdn() > 0);

        byte[] bb = null;
        // When signing is requested the MDN body is wrapped as MIME, signed with the partner's
        // setup, and the HTTP header is rebuilt around the signed bytes.
        if (t.getSignmdn() > 0) {
            logger.debug("signing MDN");
            MimerForMdn mim = new MimerForMdn();
            mim.process(httpenv);
            Signer s = new Signer(partner);
            s.process(mim.getMimeBodyPart());
            bb = s.getRawProcessingResult();

            // Rebuilt from the signed body so the header written next describes that body rather
            // than the unsigned one.
            httpenv = enveloper.getHttpHeaderForSignedMDN(bb);
        }
        logger.info("received message - sending sync MDN");

        // Header first, then the signed body when one exists; the send trace records exactly those
        // two parts.
        ioHandler.writeFile(httpenv);
        if (bb != null) {
            ioHandler.writeFile(bb);
        }
        IOTrace ioSndTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
        ioSndTrace.prepareTrace(httpenv, bb);
        ioSndTrace.setErrorState(err.hasError() && !err.isPartnerDisabledErr());
        ioSndTrace.attachPartner(partner);
        ioSndTrace.writeTraceToFile();
    }

    private void prepareAsyncMdn(Transaction t, ErrorState err, Partner partner) throws IOException {
        // When isMdnTransferPending is true nothing is written to the connection and the
        // transaction is not updated.
        if (isMdnTransferPending(t)) {
            logger.info("previous MDN transfer pending - suppressing additional MDN");
        } else {
            logger.info("received message - sending ACK");
            logger.info("asynchronous MDN will be sent later");

            ioHandler.writeFile(Enveloper.httpAck());

            // Status 2 with inprocess 1 and done 0 keeps the transaction open until the
            // asynchronous MDN is handled.
            t.setStatus(2);
            t.setInprocess(1);
            t.setDone(0);
            db.updateTransaction(t);
            // The MDN file is created right away on error, with partner auto-acknowledge, or in
            // the connect version, unless the Helper rule says to postpone it until command
            // execution.
            if ((err.hasError() || isAutoAsyncMdnEnabled(partner) || eas2s.isConnectVersion()) && !Helper.postponeAsyncMdnUntilCommandExecution(partner)) {
                OutgoingMdnCreator omc = new OutgoingMdnCreator(t);
                omc.createMdnFile(err, null);
            }
        }
    }

    private static boolean isAutoAsyncMdnEnabled(Partner partner) {
        return partner != null && partner.getAutoack() != 0;
    }

    private static boolean isMdnTransferPending(Transaction t) {
        // Matches status 11 or 12 exactly; any other status allows a new asynchronous MDN.
        return t.getStatus() == 11 || t.getStatus() == 12;
    }

    private void sendAck(Transaction t) throws IOException {
        logger.info("received message - sending ACK");
        ioHandler.writeFile(Enveloper.httpAck());
    }

    /**
     * Marks the transaction finished and no longer in process with the given acknowledgement
     * status.
     */
    private void updateTransactionAsAcknowledged(Transaction t, int status) {
        t.setStatus(status);
        t.setDone(1);
        t.setInprocess(0);
        db.updateTransaction(t);
    }

    private Transaction handleFetchRequest(String fetchhost, String fetchport, String fetchuri,
                                           Partner partner, ErrorState err) {
        // A blank transaction that only carries error flags and text into the acknowledgement, the
        // event and the caller.
        Transaction t = new Transaction();
        logger.debug("PROCESSING FETCH REQUEST");
        logger.debug("host: {}", fetchhost);
        logger.debug("realhost: {}", ioHandler.getRemoteAddress());
        logger.debug("port: {}", fetchport);
        logger.debug("uri: {}", fetchuri);
        // verify request
        if (verifyFetchRequest(partner, err)) {
            partner.setServer(ioHandler.getRemoteAddress());
            try {
                // The fetch port header must be a decimal number, else the request is refused.
                partner.setPortno(Integer.parseInt(fetchport));
                partner.setUri(fetchuri);
                logger.debug("UPDATING PARTNER PROFILE");
                db.updPartner(partner);
                logger.debug("RELEASING FROZEN TRANSACTIONS FOR {}", partner.getPid());
                // Transactions held back for this partner are released once its new address is
                // stored.
                db.releaseFrozenTransactions(partner.getPid());
            } catch (SQLException e1) {
                if (logger.isDebugEnabled()) {
                    e1.printStackTrace();
                }
                t.setError(1);
                t.setDescr("LOCAL: " + e1.getMessage());
            } catch (NumberFormatException e1) {
                t.setError(1);
                t.setDescr("LOCAL: " + e1.getMessage());
                // Replaces the "200 OK" left by verification so the acknowledgement reports the
                // bad port.
                err.setErrorMessage("400 Bad Request - fetch port is no number");
            }
        } else {
            logger.debug("FETCH REQUEST REJECTED");
        }
        // Every fetch request, accepted or not, gets an acknowledgement and a receive event.
        confirmFetchRequest(t, err);
        TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
        TTHandler.queueEvent(event);
        return t;
    }

    private Transaction createTransaction(String as2from, String as2to, Partner partner, String subject,
                                          String coreMsgId, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl,
                                          String micAlg, MimeDecoder mdec, String sndrfile, DeEnveloper deEnveloper,
                                          ErrorState err, ReceivedMessageAttributes atts,
                                          MimeMessage mesg, IOTrace ioRcvTrace,
                                          String notification, String receiptOption, String msgid) {
        Transaction t;
        // The global lock makes the insert, the duplicate lookup and the saving atomic across
        // receivers, so two copies of one message id cannot both pass as new.
        synchronized (Transaction.getGlobalTransactionLock()) {
            boolean newTransaction = false;
            boolean mayTransmit = false;
            try {
                t = newTransaction(as2from, as2to, partner, subject, coreMsgId,
                    dispNotOptions, mdnUrl, micAlg, mdec, sndrfile);
                t.setPureHttp((deEnveloper.isHttpUpload()) ? 1 : 0);
                // Writing fails with DuplicateKeyException when a received transaction with this
                // message id exists already.
                db.writeTransaction(t);
                newTransaction = true;
                mayTransmit = true;
            } catch (DuplicateKeyException ex) {
                // check for existing error or auto-resend
                t = db.getTransactionFromMsgId(coreMsgId.replaceAll(BACKSLASH, ""), "R");
                // An earlier copy that ended with an error, or with status 8, may be processed
                // again; any other existing copy is refused as a duplicate.
                if (t.getError() != 0) {
                    mayTransmit = true;
                }
                if (t.getStatus() == 8) {
                    // transaction was stopped by error handler - redo sending
                    mayTransmit = true;
                }
                // Set for both granted re-transmissions and refused duplicates.
                t.setDuplicateMessageId(true);
            }

            // So that log entries written after this point will make use of this transaction's Id!
            Logging.setTransactionParameter(t);

            if (mayTransmit) {
                if (!newTransaction) {
                    logger.warn("re-transmission granted for Message-ID: {}", t.getMsgid());
                }
                updateTransactionForProcessableMessage(t, err);
            } else {
                logger.warn("duplicate message, Message-ID: {}", t.getMsgid());
                err.setDuplicateErr(true);
                err.setErrorMessage("duplicate message, Message-ID: " + t.getMsgid());
                t.setDescr("LOCAL: " + err.getErrorMessage());
            }
            atts.setTransaction(t);
            // Data is saved when there is no error or only a partner-related one, so messages from
            // unknown or disabled partners are still stored, while a refused duplicate is not
            // saved again unless a partner error is also set.
            if (!err.hasError() || err.isPartnerErr() || err.isPartnerDisabledErr()) {
                // received certificates are saved separately from message data
                if (!mdec.haveReceivedCertificate()) {
                    MessageSaver.FileInfo[] usedFileNames = saveMessage(atts, mesg, ioRcvTrace, t, partner);
                    TTEvent event = TTEventFactory.createFileDeliveredEvent(t, partner, usedFileNames);
                    TTHandler.queueEvent(event);
                    db.updateTransaction(t);
                } else {
                    CertificateSaver cs = new CertificateSaver(atts);
                    cs.saveDataToFileSystem(mesg);
                }
            }
        }
        // Runs after the lock is released, so operator mail and the network reply do not hold the
        // global transaction lock.
        if (err.hasError()) {
            if (err.isDuplicateErr() && !treatDuplicateMessageAsError) {
                logger.warn("received duplicate message (Message-ID: {}) - silently ignoring", t.getMsgid());
            } else {
                logger.warn("transaction is erroneous - sending operator mail");
                OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);
            }
        }
        // Duplicates also get a reply, built from the duplicate error state.
        confirmMessageReception(err, partner, t, notification, receiptOption, msgid);
        TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
        TTHandler.queueEvent(event);
        return t;
    }

    private void storeChecksum(final ChecksumAware checksumAwareEntity, MessageSaver.FileInfo fileInfo) {
        // Both values come from the file saver, so the record matches the file actually written.
        checksumAwareEntity.setChecksumAlgorithm(fileInfo.getChecksumAlgorithm());
        checksumAwareEntity.setChecksumDigest(fileInfo.getChecksumDigest());
    }

    private MessageSaver.FileInfo[] saveMessage(ReceivedMessageAttributes atts, MimeMessage mesg,
                                                IOTrace ioRcvTrace, Transaction t, Partner partner) {
        // Writes the decoded parts to disk and reports one FileInfo per file; the code below
        // assumes at least one.
        MessageSaver messageSaver = new MessageSaver(atts, Optional.ofNullable(serverId));
        messageSaver.saveDataToFileSystem(mesg, Optional.of(ioRcvTrace));
        MessageSaver.FileInfo[] usedFileNames = messageSaver.getUsedFileNames();
        // More than one file makes the transaction a multifile: each file is archived and gets its
        // own row with name, type, size and checksum.
        if (usedFileNames.length > 1) {
            // Multifile
            t.setMultifile(1);
            // Existing rows are removed first so a re-transmitted message id does not end up with
            // rows from both receptions.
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
        } else {
            // The physical file name replaces the sender's name set in newTransaction; AS2 name
            // and content type are overwritten only when the saver supplies non-empty values.
            t.setName(usedFileNames[ 0 ].getPhysfile());
            storeChecksum(t, usedFileNames[ 0 ]);
            archiveService.archiveFile(t, partner, usedFileNames[ 0 ]);
            if (!StringUtils.isEmpty(usedFileNames[ 0 ].getAs2name())) {
                t.setAs2Name(usedFileNames[ 0 ].getAs2name());
            }

            if (!StringUtils.isEmpty(usedFileNames[ 0 ].getContType())) {
                t.setContType(usedFileNames[ 0 ].getContType());
            }
        }
        return usedFileNames;
    }

    private void updateTransactionForProcessableMessage(Transaction t, ErrorState err) {
        // Status, error flag and description are reset first and then set again from err, so a
        // re-transmission drops the error of its earlier copy unless this reception failed too.
        t.setStatus(1);
        t.setInprocess(0);
        t.setError(0);
        t.setDescr("");
        if (err.hasError()) {
            t.setError(1);
            t.setDescr("LOCAL: " + err.getErrorMessage());
        }
        // A doc id is assigned only once; a re-transmission keeps the existing doc id, so the
        // original doc id always names the first one.
        if (t.getDocid() == null) {
            t.setDocid(db.getNextDocId(serverId));

            // Set the first docid as the original docid.
            t.setOrgDocid(t.getDocid());

            // Set the docid in the logging framework so that the log entries from now on will contain the correct docid.
            Logging.setTransactionParameter(t);

            logger.info("received data from partner '{}', generated docid: {}", t.getPid(), t.getOrgDocid());
        }
        db.updateTransaction(t);
    }

    private Transaction updateTransaction(String coreOrigMsgId, DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage mesg, MimeMessage rawMesg) {
        logger.info("MDN for MSGID: {}", coreOrigMsgId);
        Transaction t;
        String disposition = deEnveloper.getHeaderValue("mdn_disposition");

        // Only sent transactions, direction "S", are searched by the original message id from the
        // MDN.
        t = db.getTransactionFromMsgId(coreOrigMsgId, "S");
        if (t != null) {
            // Set the docid in the logging framework so that the log entries from now on will contain the correct docid.
            Logging.setTransactionParameter(t);

            // Created before the lock is taken; it performs the file moves and the delivery report
            // for this transaction.
            RetryCandidate acknowledgedItem = new RetryCandidate(db, t);
            TransactionLock lock = new TransactionLock(t, true);
            try {
                // Runs under the lock before the status is tested below.
                db.updateStatusInfo(t);
                atts.setTransaction(t);
                if (t.getStatus() == 0) {
                    handleMDNForNeverSentTransaction(t);
                } else {
                    handleMDNForSentTransaction(deEnveloper, atts, err, partner, mesg, rawMesg, t, disposition, acknowledgedItem);
                }
            } finally {
                // Released in finally so an exception in MDN handling does not leave the
                // transaction locked.
                lock.release();
            }
        } else {
            logger.warn("** STRANGE! - RECEIVED MSG ID UNKNOWN **");
            // An empty transaction lets the acknowledgement, the trace and the caller proceed when
            // no sent message matches.
            t = new Transaction();
            atts.setTransaction(t);
        }
        // Sent for known and unknown MDNs alike.
        confirmReportReception(t);
        // The MDN event is queued only when the transaction has an original doc id.
        if (!StringUtil.isEmpty(t.getOrgDocid())) {
            TTEvent event = TTEventFactory.createMdnRcvEvent(t, partner, disposition, coreOrigMsgId);
            TTHandler.queueEvent(event);
        }
        return t;
    }

    private void handleMDNForNeverSentTransaction(Transaction t) {
        // The transaction keeps its status; only this note is stored.
        String message = "Received an MDN for a transaction that has not yet been sent.";
        logger.warn(message);
        t.setDescr(message);
        db.updateTransaction(t);
    }

    private void handleMDNForSentTransaction(DeEnveloper deEnveloper, ReceivedMessageAttributes atts, ErrorState err, Partner partner, MimeMessage mesg, MimeMessage rawMesg, Transaction t, String disposition, RetryCandidate acknowledgedItem) {
        // Status 3 leaves the transaction untouched; status 5 only gets a note and an operator
        // mail; any other status is updated from the MDN.
        if (t.getStatus() == 3) {
            logger.warn("** STRANGE! - MDN RECEIVED FOR ALREADY COMPLETED TRANSACTION **");
            return;
        }

        if (t.getStatus() == 5) {
            handleMDNForStoppedTransaction(atts.getPartner(), t, disposition);
            return;
        }

        updatingTransactionFromMDN(deEnveloper, err, partner, t, disposition, acknowledgedItem);
        storeMDN(atts, mesg, rawMesg, t);
        // A clean result produces a delivery report; a failed one with error handling mode 2 is
        // stopped automatically.
        if (t.getError() == 0) {
            acknowledgedItem.createDeliveryReport();
        } else if (t.getErrorHandling() == 2) {
            logger.info("limited error handling activated - initiating auto-stop");
            t.doAutoStop();
            db.updateTransaction(t);
        }
    }

    private void handleMDNForStoppedTransaction(Partner partner, Transaction t, String disposition) {
        // Both outcomes append their note after a <br> separator and send the same kind of
        // operator mail; the status is not changed.
        DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
            String message = "Received negative MDN for stopped transaction: " + mdnDisposition.text;
            t.setDescr((t.getDescr() != null ? t.getDescr() + "<br>" : "") + message);
            OperatorMailCreator.createMdnErrorOperatorMail(partner, t);
            logger.warn("** STRANGE! - NEGATIVE MDN RECEIVED FOR STOPPED TRANSACTION **");
        } else {
            String message = "Received positive MDN for stopped transaction.";
            t.setDescr((t.getDescr() != null ? t.getDescr() + "<br>" : "") + message);
            OperatorMailCreator.createMdnErrorOperatorMail(partner, t);
            logger.warn("** STRANGE! - POSITIVE MDN RECEIVED FOR STOPPED TRANSACTION **");
        }
        db.updateTransaction(t);
    }

    private void updatingTransactionFromMDN(DeEnveloper deEnveloper, ErrorState err, Partner partner, Transaction t, String disposition, RetryCandidate acknowledgedItem) {
        t.setMdntimeout(0);
        // Captured before any change: true only when the transaction had already finished with an
        // error.
        boolean wasErroneous = t.getError() != 0 && t.getDone() != 0;
        // A local failure while processing the MDN only sets the error; the transaction stays not
        // done and keeps its status.
        if (err.hasError()) {
            t.setError(1);
            t.setDescr("LOCAL: error processing MDN - " + err.getErrorMessage());
        } else {
            DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
            if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
                handleNegativeMdn(partner, t, mdnDisposition);
            } else {
                handlePositiveMdn(partner, t, mdnDisposition);
            }
            t.setInprocess(0);
            t.setDone(1);
            t.setStatus(3);
            // The MIC check runs after a positive result and can still set the error, which then
            // decides the file handling below.
            DeEnveloper.MICSpec mdnMic = getMdnMic(deEnveloper);
            if (mdnMic != null) {
                checkMdnMic(mdnMic, t);
            }
        }

        // For non-direct transfers: a newly failed transaction has its file moved to the errors
        // directory, a success removes the file, and a success after an earlier failure removes
        // the error copy instead; a failure after a failure moves nothing.
        if (0 == t.getDirectTransfer()) {
            // check whether to rename outgoing file
            if (0 != t.getError()) {
                // if the transaction was OK before ...
                if (!wasErroneous) {
                    acknowledgedItem.moveToErrorsDir();
                }
            } else {
                if (!wasErroneous) {
                    acknowledgedItem.deleteFile();
                } else {
                    acknowledgedItem.deleteErrFile();
                }
            }
        }

        logger.debug("-- updating transaction --");
        db.updateTransaction(t);
    }

    private void storeMDN(ReceivedMessageAttributes atts, MimeMessage mesg, MimeMessage rawMesg, Transaction t) {
        // The parsed MDN is written to the interface only when the property enables it.
        if (PropertyReader.isInterfaceMdnWriteRes()) {
            ReportSaver rs = new ReportSaver(atts);
            rs.saveDataToFileSystem(mesg); // save MDN
        }

        // The raw MDN is kept in the database only when requestdr is greater than 1.
        if (t.getRequestdr() > 1) {
            MdnMessages.storeMdnMessage(t.getId(), rawMesg);
        }
    }

    private static void handlePositiveMdn(Partner partner, Transaction t, DeEnveloper.MdnDisposition mdnDisposition) {
        t.setError(0);
        // Recovery mail goes out only when this clean transfer ends an open incident for the
        // partner.
        IncidentStatus is = PartnerStatusManager.recordErrorFreeTransfer(t);
        if (is.hasRecoveredFromIncident()) {
            OperatorMailCreator.createPartnerRecoveredOperatorMail(partner, is.getPartnerStatus(), t);
        }
        // A processed-with-warning MDN keeps its text with the ASYNC REMOTE prefix; other positive
        // results clear the description.
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning) {
            t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
        } else {
            t.setDescr("");
        }
    }

    private void handleNegativeMdn(Partner partner, Transaction t, DeEnveloper.MdnDisposition mdnDisposition) {
        t.setError(1);
        t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);

        logger.warn("transaction is erroneous - sending operator mail");
        // Every negative MDN gives a transaction error mail; a second, incident mail follows only
        // when this error opens a new incident.
        OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);

        IncidentStatus is = PartnerStatusManager.recordTransactionError(t);
        if (is.isNewIncident()) {
            OperatorMailCreator.createPartnerIncidentOperatorMail(partner, is.getPartnerStatus(), t);
        }
    }

    private void checkMdnMic(DeEnveloper.MICSpec mdnMic, Transaction t) {
        logger.debug("generated MIC: {}", t.getMic());
        logger.debug("MIC algorithm: {}", t.getMicalg());
        // Exact string comparison; a transaction without a stored MIC always counts as a mismatch.
        if (t.getMic() != null && t.getMic().equals(mdnMic.getMic())) {
            logger.info("** MIC OK **");
        } else {
            logger.error("** MIC DOES NOT MATCH **");
            t.setError(1);
            // An algorithm mismatch is reported only when the local algorithm is known and differs
            // from the one in the MDN.
            if (t.getMicalg() != null && !t.getMicalg().equals(DeEnveloper.getMicAlgFromSpec(mdnMic))) {
                t.setDescr("LOCAL: MIC ALGORITHM MISMATCH DETECTED");
            } else {
                t.setDescr("LOCAL: MIC MISMATCH DETECTED");
            }
        }
    }

    private String getSenderFilename(MimeMessage mesg, DeEnveloper deEnveloper, boolean isReport) {
        String senderFilename = null;
        try {
            // Sources in order: the MIME file name, then the raw content-disposition header, then
            // "mdn" for reports; the result is RFC 2047 decoded.
            senderFilename = mesg.getFileName();
        } catch (MessagingException ignored) {
        }
        if (senderFilename == null) {
            //Content-Disposition might exist but does not contain the attachment filename (could be caused by improper formatting/encoding)
            senderFilename = getSenderFilenameFromContentDisposition(deEnveloper);
        }
        if (senderFilename == null && isReport) {
            senderFilename = "mdn";
        }

        senderFilename = rfc2047Decode(senderFilename);
        return senderFilename;
    }

    private String getSenderFilenameFromContentDisposition(DeEnveloper deEnveloper) {
        try {
            String contentDisposition = deEnveloper.getHeaderValue("content-disposition");
            // Example: "attachment; filename=\"a.edi\"" splits at ';' into " filename=\"a.edi\"",
            // at '=' into "\"a.edi\"", and the quotes are stripped to give a.edi; only the second
            // parameter is examined.
            if (contentDisposition == null || !contentDisposition.contains(";")) {
                return null;
            }
            String senderFilename = contentDisposition.split(";")[ 1 ].split("=")[ 1 ]; //if this exists the filename is in this part and not in part 0
            if (senderFilename.charAt(0) == '\"') {
                senderFilename = senderFilename.substring(1, senderFilename.length() - 1);
            }

            return senderFilename;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private void retrieveMdnInfos(MimeMessage mimeMessage, DeEnveloper deEnveloper) {
        // Every body part is scanned so MDN fields from any part become readable through
        // getHeaderValue.
        ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(mimeMessage);
        for (MimeHelper.BinaryMailBodyPart mdnPart : mdnParts) {
            deEnveloper.scanMdn(mdnPart.getContent());
        }
    }

    private boolean isReport(MimeMessage mesg) {
        try {
            if (!mesg.isMimeType("multipart/report")) {
                return false;
            }
        } catch (java.lang.Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    private DeEnveloper.MICSpec getMdnMic(DeEnveloper deEnveloper) {
        // Null when the MDN carries no received-content-mic, in which case no MIC check is done.
        String receivedMic = deEnveloper.getHeaderValue("mdn_received-content-mic");
        if (receivedMic != null) {
            DeEnveloper.MICSpec mdnMic = DeEnveloper.getMicFromRCM(receivedMic);

            logger.debug("received MIC: {}", mdnMic.getMic());
            logger.debug("MIC algorithm: {}", DeEnveloper.getMicAlgFromSpec(mdnMic));
            return mdnMic;
        }
        return null;
    }

    private Partner getPartner(String as2to, String as2from, ErrorState err, boolean httpUpload) {
        // Checks in order: unknown partner gives a partner error and null; receive-disabled gives
        // a disabled error but still returns the partner, so run can test stopReceiving; otherwise
        // the purehttp flag must be set for uploads and clear for AS2, and a mismatch returns null
        // with a disabled error.
        Partner partner = db.getPartner(as2to, as2from, false);// do not create if not found
        logger.info("AS2-From: {}", as2from);
        logger.info("AS2-To: {}", as2to);
        if (partner == null) {
            logger.warn("partner not found in e-AS2 configuration");
            err.setPartnerErr(true);
            err.setErrorMessage("partner not found in config database");
        } else if (partner.isReceiveDisabled()) {
            logger.warn("partner '{}' disabled in e-AS2 configuration", partner.getPid());
            err.setPartnerDisabledErr(true);
            err.setErrorMessage("partner disabled in config database");
        } else if (httpUpload) {
            if (partner.getPurehttp() == 0) {
                logger.warn("partner '{}' not enabled for HTTP upload", partner.getPid());
                err.setPartnerDisabledErr(true);
                err.setErrorMessage("partner not enabled for HTTP upload");
                partner = null;
            }
        } else {
            if (partner.getPurehttp() != 0) {
                logger.warn("partner '{}' not enabled for AS2- HTTP only", partner.getPid());
                err.setPartnerDisabledErr(true);
                err.setErrorMessage("partner not enabled for AS2 - HTTP only");
                partner = null;
            }
        }
        return partner;
    }

    private MimeMessage readMessage(DeEnveloper deEnveloper, IOTrace ioRcvTrace) {
        try {
            // On success the raw message is attached to the receive trace before returning.
            MimeMessage rawMessage = deEnveloper.readMessage();
            ioRcvTrace.prepareTrace(rawMessage);
            return rawMessage;
        } catch (SSLHandshakeException e) {
            ioRcvTrace.disposeTrace();
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.warn("HTTP/S authentication problems: {}", e.getMessage());
        } catch (IOHandler.ReadOverflowException e) {
            ioRcvTrace.prepareTrace(e.getBuffer1(), e.getBuffer2());
            ioRcvTrace.setErrorState(true);
            ioRcvTrace.writeTraceToFile();
            logger.error("HTTP overflow error - please analyze IO trace");
        } catch (NoSuchMethodException nsm) {
            // This exception path is logged as an HTTP GET and answered with a plain
            // acknowledgement instead of being processed.
            ioRcvTrace.disposeTrace();
            try {
                logger.trace("HTTP GET received from {}", ioHandler.getRemoteAddress());
                ioHandler.writeFile(Enveloper.httpAck());
            } catch (java.lang.Exception io) {
                if (logger.isDebugEnabled()) {
                    io.printStackTrace();
                }
                logger.error(io.getMessage());
            }
        } catch (java.lang.Exception e) {
            ioRcvTrace.disposeTrace();
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error(e.getMessage());
        }
        return null;
    }

    private Transaction newTransaction(String as2from, String as2to, Partner p, String subject,
                                       String coreMsgId, String dispNotOptions, DeEnveloper.UrlSpec mdnUrl,
                                       String micAlg, MimeDecoder mdec, String sndrfile) {
        // Builds the record in memory only; createTransaction writes it, and that write is where a
        // duplicate message id shows up.
        Transaction t = new Transaction();

        t.setError(0);
        t.setSmtp(0);
        t.setDescr("");
        t.setDir("R");
        // A signed MDN is requested exactly when a usable MIC request was found in run.
        t.setSignmdn((dispNotOptions != null) ? 1 : 0);
        t.setMsgid(coreMsgId.replaceAll(BACKSLASH, ""));
        t.setMic(mdec.getMessageDigest());
        t.setMicalg(micAlg);
        t.setName(sndrfile);
        t.setAs2Name(sndrfile);
        t.setSize(mdec.getFileSize());

        t.setSubject(subject);
        t.setMyid(as2to);
        t.setHisid(as2from);
        t.setServerId(serverId);

        // Without a partner the transaction is still built but marked with an error, so the
        // message can be stored and reported.
        if (p != null) {
            // if partner known
            t.setPid(p.getPid());
            if (PropertyReader.isSecondaryInterfaceRootActive()) {
                t.setInterfaceRoot(p.getInterfaceRoot());
                t.setInterfaceUsage(p);
            }
        } else {
            t.setError(1);
            t.setDescr("LOCAL: partner profile not found");
        }
        // The MDN target comes from the receipt option URL, with the e-mail address used as URI
        // when the URL has none; without a URL the socket's remote address is stored with port 0
        // and an empty URI.
        if (mdnUrl != null) {
            t.setServer(mdnUrl.getServer());
            t.setPortno(mdnUrl.getPortno());
            t.setUri(mdnUrl.getUri());
            t.setMdnssl(mdnUrl.isSsl() ? 1 : 0);
            if (mdnUrl.getUri() == null) {
                t.setUri(mdnUrl.getEmail());
            }
        } else {
            // http sender - reply over input stream
            // -> cannot rely on OriginServerAddress
            t.setServer(ioHandler.getRemoteAddress());
            t.setPortno(0);
            t.setUri("");
        }
        return t;
    }

    private boolean verifyFetchRequest(final Partner partner, ErrorState err) {
        logger.debug("verify fetch request -");
        // Checks in order and stops at the first failure, leaving an HTTP-style status text in err
        // for the acknowledgement; all passing leaves "200 OK".
        if (partner == null) {
            logger.debug("                     - profile not found");
            err.setErrorMessage("401 Unauthorized - profile not found");
            return false;
        }
        if (CertService.getEncryptionCertificateAlias(partner) == null) {
            logger.debug("                     - signature key not configured");
            err.setErrorMessage("401 Unauthorized - access not allowed");
            return false;
        }

        if (partner.getRetryPattern() == null) {
            logger.debug("                     - retry pattern not configured");
            err.setErrorMessage("406 Not Acceptable - configuration error");
            return false;
        }
        // The retry pattern must be exactly "-" for fetch requests to be accepted.
        if (!partner.getRetryPattern().equals("-")) {
            logger.debug("                     - retry pattern wrong (not -)");
            err.setErrorMessage("406 Not Acceptable - configuration error");
            return false;
        }
        if (err.isVerifyErr()) {
            logger.debug("                     - signature verify failed");
            err.setErrorMessage("401 Unauthorized - signature verify failed");
            return false;
        }
        // Any other error left from decoding refuses the request with a 500 text.
        if (err.hasError()) { // error during verify
            logger.debug("                     - transaction erroneous");
            err.setErrorMessage("500 Server Error");
            return false;
        }
        err.setErrorMessage("200 OK");
        return true;
    }

    private String rfc2047Decode(String str) {
        try {
            // Null passes through; text whose charset is unknown is returned unchanged.
            if (str == null) {
                return null;
            } else {
                return MimeUtility.decodeText(str);
            }
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
