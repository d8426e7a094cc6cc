package de.ei.eas2.tcpip;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * This class enables an HTTPS connection to be set up without initially specifying
 * the certificate information for the local keystore; the client certificate alias
 * is supplied later when connect is called.
 */
public class DiagnosticConnectionHttps extends ClientConnectionHttps {
  // parameters to supply to base class method connect()
  private final Socket proxy;
  private final String host;
  private final int port;

  /**
   * The proxy socket is opened here, before the client certificate alias is known.
   */
  public DiagnosticConnectionHttps(String host, int port) throws IOException {
    super();
    if (ProxyConnection.isProxyConfigured()) {
      proxy = ProxyConnection.createProxySocket(host, port);
    }
    else {
      proxy = null;
    }
    this.host = host;
    this.port = port;
  }

  /**
   * Runs the TLS setup over the proxy socket and host/port from the constructor. A null alias
   * sends no client certificate.
   */
  public void connect(String alias, String snihost, SslCipherManager scm)
      throws IOException,
        NoSuchAlgorithmException,
        KeyStoreException,
        UnrecoverableKeyException,
        KeyManagementException {

    super.connect(proxy, host, port, alias, snihost, scm);
  }
}
