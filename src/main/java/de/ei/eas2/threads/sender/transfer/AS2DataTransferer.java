/*
 * Sends an encoded AS2 message or an asynchronous MDN to a partner over HTTP or HTTPS, and sorts
 * failures to decide whether retries stay allowed. transfer picks the endpoint, opens a socket,
 * writes the encoded bytes through the IOHandler kept in h, and sets the transaction status.
 * createAckReceiver hands that same handler to the acknowledgment receiver, so it relies on
 * transfer having run first. Failures before the handler exists count as connect errors and later
 * ones as transfer errors; either path then goes through the shared final exception handling.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.ClientConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class AS2DataTransferer extends DataTransferer {
  /**
   * One retry switch per kind of failure, held as property objects; handleRetry checks each one
   * with isTrue when that failure occurs.
   */
  private static final PropertyStore.BooleanProperty errHandlingConnectRefusedRetry = PropertyReader.isErrHandlingConnectRefusedRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectTimeoutRetry = PropertyReader.isErrHandlingConnectTimeoutRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectHostRetry = PropertyReader.isErrHandlingConnectHostRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectSslRetry = PropertyReader.isErrHandlingConnectSslRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectOtherRetry = PropertyReader.isErrHandlingConnectOtherRetry();
  private static final PropertyStore.BooleanProperty errHandlingTransferBrokenRetry = PropertyReader.isErrHandlingTransferBrokenRetry();

  /**
   * Stays null until the connection is open; the catch block uses null to tell a connect failure
   * from a transfer failure.
   */
  private IOHandler h = null;

  protected AS2DataTransferer(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
    super(part, item);
    // Construction fails with a LicenseViolationException when the license does not allow HTTP
    // mode.
    if (!eas2s.getLicenseManager().isHttpModeAllowed()) {
      throw new LicenseManager.LicenseViolationException("no HTTP license available");
    }
  }

  @Override
  public void transfer(MimeEncoder
      menc) throws Exception {
    Partner p = part.getPartner();
    Transaction t = item.getTransaction();
    boolean isMdn = item instanceof SendMdnItem;

    try {
      // prepare connection
      String as2Server;
      int as2Portno;
      boolean useSSL;

      // An MDN goes back to the server and port stored on the transaction, using its MDN SSL flag;
      // data goes to the partner's configured endpoint. The SNI setting always comes from the
      // partner.
      if (isMdn) {
        as2Server = t.getServer();
        as2Portno = t.getPortno();
        useSSL = t.getMdnssl() != 0;
      } else {
        as2Server = p.getServer();
        as2Portno = p.getPortno();
        useSSL = p.getUsessl() != 0;
      }
      // A null SNI name means the HTTPS connection is opened without SNI.
      String snihost = p.getUsesni() == 0 ? null : p.getSniServerName();

      InetSocketAddress adr = new InetSocketAddress(as2Server, as2Portno);

      // Placeholder kept for logging when the host name could not be resolved, in which case the
      // socket address has no InetAddress.
      hostIp = "?.?.?.?";
      if (adr.getAddress() != null) {
        hostIp = adr.getAddress().getHostAddress();
      }

      logger.info("connecting to {} ({}):{} via {} ...", as2Server, hostIp, as2Portno, useSSL ? "HTTP/S" + (snihost != null ? " (SNI: " + snihost + ")" : "") : "HTTP");

      Socket sock;
      if (useSSL) {
        sock = new ClientConnectionHttps(as2Server, as2Portno, p.getMysslkey(), snihost, new SslCipherManager(p));
      } else {
        sock = new ClientConnectionHttp(as2Server, as2Portno);
      }
      h = new IOHandler(sock);
      logger.info("transmitting ...");

      // send data to partner
      h.writeFile(menc.getEncoded());

      // The send trace is built after the write, from the same encoded bytes.
      ioTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
      ioTrace.prepareTrace(menc.getEncoded(), null);

      if (isMdn) {
        // Status 3 marks a sent MDN and status 1 sent data. An MDN that carries a disposition
        // error flags the transaction even though sending succeeded.
        t.setStatus(3);
        MDNFile mdn = ((SendMdnItem) item).getMdn();
        if (mdn.isDisperror()) t.setError(1);
        t.setDescr("ASYNC MDN: sent [" + mdn.getDisptype() + "]");
        logger.info("sent MDN - waiting for ack ...");
      } else {
        t.setStatus(1);
        logger.info("data sent ({} bytes) - waiting for ack ...", t.getSize());
      }
    } catch (Exception e1) {
      // Here h is still null, so socket or handler creation failed; the exception is wrapped in
      // ConnectionFailedException before the final handling.
      if (h == null) {      // Connect Phase failed
        logger.warn("connect failed");
        logger.warn(Helper.getMessageOrName(e1));
        doExtendedConnectErrorHandling(t, e1);
        e1 = new ConnectionFailedException(e1);
      } else {
        logger.error("file transfer failed");
        logger.error(Helper.getMessageOrName(e1));
        doExtendedTransferErrorHandling(t);
      }
      // Both paths end in the shared final handling, receiving the possibly wrapped exception.
      doFinalExceptionHandling(e1, t);
    }
  }

  @Override
  public AckReceiver createAckReceiver() {
    return new AS2AckReceiver(h, part, item);
  }

  // customize error handling according to specific problem
  private void doExtendedConnectErrorHandling(Transaction transaction, Exception e) {
    // if direct transfer is active, we don't do retries to other partners
    if (transaction.getDirectTransfer() != 0) {
      // A direct transfer skips the property checks: retries are set to -1 and the transaction is
      // marked done.
      handleDirectTransfer(transaction);
      return;
    }

    // The exception type picks the property; an unresolvable host name, for example, checks the
    // host retry switch. Any other type falls through to the "other" switch.
    if (e instanceof java.net.ConnectException) {
      // -- "Connection refused"
      handleRetry(errHandlingConnectRefusedRetry, transaction);
    } else if (e instanceof java.net.SocketTimeoutException) {
      // connect timeout
      handleRetry(errHandlingConnectTimeoutRetry, transaction);
    } else if (e instanceof java.net.UnknownHostException) {
      // hostname could not be resolved
      handleRetry(errHandlingConnectHostRetry, transaction);
    } else if (e instanceof SSLHandshakeException) {
      // SSL connect problem
      handleRetry(errHandlingConnectSslRetry, transaction);
    } else {
      handleRetry(errHandlingConnectOtherRetry, transaction);
    }
  }

  private static void handleDirectTransfer(Transaction t) {
    logger.warn("direct transfer - retries and forwarding suppressed");
    t.setRetries(-1);
    t.setDone(1);
  }

  private static void handleRetry(PropertyStore.BooleanProperty retryProperty, Transaction transaction) {
    logger.debug("checking '{}' - default: retries are on", retryProperty.getProperty());
    if (!retryProperty.isTrue()) {
      logger.warn("retry suppressed by property setting '{} = 0'", retryProperty.getProperty());
      // A retry count of -1 suppresses retries. When the property is true, the transaction is left
      // unchanged.
      transaction.setRetries(-1);
    }
  }

  private void doExtendedTransferErrorHandling(Transaction t)
  {
    // if direct transfer is active, we don't do retries to other partners
    if (t.getDirectTransfer() != 0) {
      handleDirectTransfer(t);
      return;
    }

    // A transfer that breaks after connecting has only this one retry switch.
    handleRetry(errHandlingTransferBrokenRetry, t);
  }
}
