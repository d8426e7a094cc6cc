/*
 * Tests whether a partner can be reached and reports the local, remote and externally visible
 * local addresses to the client. run reads the user and a serialized partner record from the
 * command, and connectTo picks SMTP, HTTPS or plain HTTP from the partner's flags. The chosen path
 * stores the socket's addresses in fields, and the HTTPS path also stores the server certificate
 * chain. For HTTP and HTTPS, fallback lookups then fill any address still missing and detect the
 * external address. run writes an "OK" or "ERROR" line with the three addresses, and on error it
 * also sends the exception and then the certificate chain.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.DiagnosticConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.tcpip.TcpMisc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

public class ConnectionTester
  extends ConfigCommandRunner {

  /**
   * These fields start as null and are filled during connectTo; a field still null is written by
   * the concatenation in run as the text null.
   */
  private String        remoteAddress;
  private String        natAddress;
  private String        localAddress;
  /**
   * Only the HTTPS path sets this, and it does so in a finally block, so a chain is kept even when
   * the handshake fails. Otherwise it stays null and the client gets "NO CERTS".
   */
  private X509Certificate[] serverCertificateChain;
  
  /**
   * Both values are passed unchanged to the HTTP and HTTPS connection classes; the SMTP path
   * converts CONNECTION_TIMEOUT to milliseconds itself.
   */
  private static final int CONNECTION_TIMEOUT = 10;
  private static final int READ_TIMEOUT       = 10;

  public ConnectionTester(IOHandler h,
                          String command) {
    super(h, command, 3);
  }


  @Override
  public void run() {

    // Token 1 is the requesting user and token 2 is the partner record in the format
    // Partner.loadObject parses.
    String   user = commandTokens[1];
    String record = commandTokens[2];
    Partner p;
    
    try {
      
      // The inner catch takes every exception from parsing, connecting and writing the OK line.
      // The outer catch only sees IOExceptions thrown while the error reply itself is written.
      try {
        p = new Partner();
        p.loadObject(record);
        
        logger.info("user '{}' initiated connection test to partner '{}'",
                    user,
                    p);

        connectTo(p);
        
        logger.info("user initiated connection test OK");
        h.writeString("OK\t" + localAddress +
                          "\t" + remoteAddress +
                          "\t" + natAddress);
      }
      catch(Exception e) {
        logger.info("user initiated connection test failed with '{}'",
                    e.getClass().getName());
        h.writeString("ERROR\t" + localAddress +
                           "\t" + remoteAddress +
                           "\t" + natAddress);
        // The exception object follows the ERROR line, then the certificate chain, so the client
        // can read the cause and inspect the server's certificates.
        h.writeSerializedObject(e);
        
        sendCertificateChainToClient();
      }
    }
    catch(IOException ioe) {
      throw new CommandRunnerException(ioe);
    }
  }
  
  
  
  /**
   * Sends the X509 certificate chain of the server to the client
   * 
   * In case no certificate chain is known, sends a string 'NO CERTS'
   */
  private void sendCertificateChainToClient() throws IOException {  
    if(serverCertificateChain != null) {
      h.writeString("CERTCHAIN FOLLOWS");
      h.writeString(String.valueOf(serverCertificateChain.length));
      for (X509Certificate cert : serverCertificateChain) {
        h.writeSerializedObject(cert);
      }
    }
    else {
      h.writeString("NO CERTS");
    }
  }



  private void connectTo(Partner p) throws UnrecoverableKeyException,
                                           KeyManagementException,
                                           NoSuchAlgorithmException,
                                           KeyStoreException,
                                           IOException {
    // Any non-zero SMTP flag takes precedence over the SSL flag. The SMTP path skips the fallback
    // lookups and NAT detection below.
    if(p.getSmtp() != 0) {
      connectViaSmtp(p);
    }
    else {
      try {
        if(p.getUsessl() != 0) {
          connectViaHttps(p);
        }
        else {
          connectViaHttp(p);
        }
      }
      finally {
        // This runs in finally so the ERROR reply still carries addresses after a failed connect.
        // The two fallbacks only fill fields that the socket-based overloads left null.
        getLocalAddress();
        getRemoteAddress(p);
        natAddress = TcpMisc.detectExternallyVisibleLocalIpAddress();   
      }
    }
  }

  
  
  private void getLocalAddress() {
    // Falls back to the machine's own IP from TcpMisc when no socket reported a local address.
    if(localAddress == null) {
      TcpMisc.IpNameAndAddress localNameAndAddress = TcpMisc.getLocalIpAddress();
      localAddress = localNameAndAddress.getRealAddress();
    }   
  }



  private void getRemoteAddress(Partner p) {
    if(remoteAddress == null) {
      remoteAddress = getRemoteInetAddress(p);
    }   
  }
  

  
  private String getRemoteInetAddress(Partner p) {
    String        host = p.getServer();
    int           port = p.getPortno();
    
    // Building the InetSocketAddress tries to resolve the host name. It yields a null address when
    // resolution fails, which maps to "?.?.?.?". A port outside 0 to 65535 makes the constructor
    // throw.
    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
    
    return socketAddress.getAddress() != null ? 
               socketAddress.getAddress().getHostAddress() : "?.?.?.?"; 
  }

  
  
  private void connectViaHttp(Partner p) throws IOException {
    String        host = p.getServer();
    int           port = p.getPortno();

    // cc is passed to the Socket overloads, so its addresses come from the socket getters.
    // try-with-resources closes it right after.
    try(ClientConnectionHttp cc = new ClientConnectionHttp(host, port, CONNECTION_TIMEOUT, READ_TIMEOUT)) {
      getLocalAddress(cc);
      getRemoteAddress(cc);
    }
  }
  
  
  
  private void connectViaHttps(Partner p) throws UnrecoverableKeyException,
                                                 KeyManagementException,
                                                 NoSuchAlgorithmException,
                                                 KeyStoreException,
                                                 IOException {
    String        host  = p.getServer();
    int           port  = p.getPortno();
    String        alias = p.getMysslkey();
    // The SNI server name is sent only when the partner's usesni flag is non-zero; otherwise null
    // is passed.
    String        snihost = p.getUsesni() == 0 ? null : p.getSniServerName();
    SslCipherManager scm = new SslCipherManager(p);
    
    try(DiagnosticConnectionHttps cc = new DiagnosticConnectionHttps(host,port)) {
      try {
        cc.setConnectionTimeout(CONNECTION_TIMEOUT);
        cc.setReadTimeout(READ_TIMEOUT);
        cc.connect(alias, 
                   snihost,
                   scm);
      }
      finally {
        // The finally block records the addresses and the server certificate chain even when
        // connect throws. This lets the ERROR reply include the chain from a failed handshake.
        getLocalAddress(cc);
        getRemoteAddress(cc);
        
        serverCertificateChain = cc.getServerCertificateChain();
      }
    }
  }
  
  
  
  private void connectViaSmtp(Partner p) throws IOException {
    
    // The SMTP test reaches the mail server, not the partner's host. The global host and port are
    // overridden when the partner's mail server entry is found. A non-numeric port property throws
    // NumberFormatException, which run reports as ERROR.
    String host = PropertyReader.getMailHost();
    int    port = Integer.parseInt(PropertyReader.getMailPort());
    
    MailSrv partnerSpecificMailServer = getMailServerForSid(p.getMailsrv());
    if(partnerSpecificMailServer != null) {
      host = partnerSpecificMailServer.getHost();
      port = partnerSpecificMailServer.getPort();
    }
    
    try(Socket s = new Socket()) {
      // the connect timeout is given in seconds
      s.connect(new InetSocketAddress(host, port), 1000 * CONNECTION_TIMEOUT);
      getLocalAddress(s);
      getRemoteAddress(s);
    }    
  }


  
  private void getLocalAddress(Socket s) {
    // The field is overwritten only when the socket reports an address, so a value from an earlier
    // step is not cleared.
    if(s.getLocalAddress() != null) {
      localAddress = s.getLocalAddress().getHostAddress();
    }
  }



  private void getRemoteAddress(Socket s) {
    if(s.getInetAddress() != null) {
      remoteAddress = s.getInetAddress().getHostAddress();
    }
  }
  
  
  
  private MailSrv getMailServerForSid(String sid) {
    // A null id or a database error both return null, which makes connectViaSmtp use the global
    // mail host.
    if(sid == null) {
      return null;
    }
    try {
      return db.getMailSrv(sid);
    }
    catch(SQLException | IOException e) {
      return null;
    }
  }

  
}
