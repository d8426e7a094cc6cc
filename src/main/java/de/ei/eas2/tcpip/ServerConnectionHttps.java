package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;

/**
 * The server socket of an HTTPS listener: the certificate is an AS2 certificate of the database,
 * client certificates are checked by the server's SslTrustManager.
 */
public final class ServerConnectionHttps {

	private ServerConnectionHttps() {
	}

	/**
	 * The socket of HTTPS listener n (1 to 4) as the settings connection.https.* (.2 to .4) give it.
	 *
	 * @return null when that listener is not configured
	 */
	public static SSLServerSocket open(int n, SslTrustManager trust) throws IOException, GeneralSecurityException {
		// A number outside 1 to 4 gives null, the same as an unconfigured listener.
		switch (n) {
		case 1:
			// A non-numeric port throws NumberFormatException.
			return !PropertyReader.isHttpsConfigured() ? null : open(Integer.parseInt(PropertyReader.getConnHttpsPort()), PropertyReader.getConnHttpsBindIp(),
					PropertyReader.getConnHttpsCert(), PropertyReader.getConnHttpsServerName(), PropertyReader.isHttpsClientAuthNeeded(), trust);
		case 2:
			return !PropertyReader.isHttpsConfigured2() ? null : open(Integer.parseInt(PropertyReader.getConnHttpsPort2()), PropertyReader.getConnHttpsBindIp2(),
					PropertyReader.getConnHttpsCert2(), PropertyReader.getConnHttpsServerName2(), PropertyReader.isHttpsClientAuthNeeded2(), trust);
		case 3:
			return !PropertyReader.isHttpsConfigured3() ? null : open(Integer.parseInt(PropertyReader.getConnHttpsPort3()), PropertyReader.getConnHttpsBindIp3(),
					PropertyReader.getConnHttpsCert3(), PropertyReader.getConnHttpsServerName3(), PropertyReader.isHttpsClientAuthNeeded3(), trust);
		case 4:
			return !PropertyReader.isHttpsConfigured4() ? null : open(Integer.parseInt(PropertyReader.getConnHttpsPort4()), PropertyReader.getConnHttpsBindIp4(),
					PropertyReader.getConnHttpsCert4(), PropertyReader.getConnHttpsServerName4(), PropertyReader.isHttpsClientAuthNeeded4(), trust);
		default:
			return null;
		}
	}

	/**
	 * @param bindIp        the address to listen on, null for all
	 * @param certAlias     the AS2 certificate the server shows
	 * @param sniServerName the only server name a client may ask for (SNI), null for any
	 * @param clientAuth    true when clients must show a trusted certificate; a refused one is saved to in_cert
	 */
	public static SSLServerSocket open(int port, String bindIp, String certAlias, String sniServerName, boolean clientAuth, SslTrustManager trust)
			throws IOException, GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// A null SecureRandom leaves the choice to the JDK default.
		ctx.init(new KeyManager[] { new SslKeyManager(certAlias) }, new TrustManager[] { trust }, null);
		// Backlog of 50 pending connections; a blank bind address listens on all addresses.
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50,
				bindIp == null || bindIp.isBlank() ? null : InetAddress.getByName(bindIp));
		// These parameters are a copy; none of the changes below take effect until they are set
		// back on the socket.
		SSLParameters params = server.getSSLParameters();
		if (clientAuth) {
			// "Need" rather than "want": the handshake fails when the client shows no certificate.
			params.setNeedClientAuth(true);
			// SslTrustManager saves refused client certificates there, but does not create it
			Files.createDirectories(Paths.get(PropertyReader.getPrimaryInterfaceRoot(), "in_cert"));
		}
		if (sniServerName != null && !sniServerName.isBlank()) {
			// Quoted so the name matches literally; unquoted, "a.b" would also accept "axb".
			params.setSNIMatchers(List.of(SNIHostName.createSNIMatcher(Pattern.quote(sniServerName))));
		}
		// Null keeps the JDK defaults. The lists are read from the settings on each open, so a
		// change applies to the next listener opened.
		if (SslCipherManager.getEnabledServerProtocols() != null) {
			params.setProtocols(SslCipherManager.getEnabledServerProtocols());
		}
		if (SslCipherManager.getEnabledServerCiphers() != null) {
			params.setCipherSuites(SslCipherManager.getEnabledServerCiphers());
		}
		server.setSSLParameters(params);
		return server;
	}
}
