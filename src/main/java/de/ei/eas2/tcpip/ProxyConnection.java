/*
 * Opens a TCP connection to the configured HTTP proxy, sends a CONNECT request for the target with
 * Basic credentials when a proxy user is set, and reads the reply straight from the socket stream.
 * On status 200 the same socket is returned as a raw tunnel to the target. On any other status or
 * failure it is closed and the error rethrown.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A tunnel through the HTTP proxy of the settings (http.proxy.host, .port, .user, .pwd), opened
 * with CONNECT.
 */
public final class ProxyConnection {

	private ProxyConnection() {
	}

	public static boolean isProxyConfigured() {
		String host = PropertyReader.getHttpProxyHost();
		return host != null && !host.isBlank();
	}

	/** a socket to the proxy, tunnelled to host:port */
	public static Socket createProxySocket(String host, int port) throws IOException {
		Socket s = new Socket();
		try {
			// The timeout settings are in seconds and are turned into milliseconds, so 10 becomes
			// 10000.
			s.connect(new InetSocketAddress(PropertyReader.getHttpProxyHost(), Integer.parseInt(PropertyReader.getHttpProxyPort())),
					1000 * Integer.parseInt(PropertyReader.getTcpipConnectTimeout()));
			s.setSoTimeout(1000 * Integer.parseInt(PropertyReader.getTcpipReadTimeout()));
			String target = host + ":" + port;
			StringBuilder req = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
			String user = PropertyReader.getHttpProxyUser();
			if (user != null && !user.isBlank()) {
				// Without a password the credentials are still sent, as "user:".
				String pwd = PropertyReader.getHttpProxyPwd() == null ? "" : PropertyReader.getHttpProxyPwd();
				req.append("Proxy-Authorization: Basic ")
						.append(Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8))).append("\r\n");
			}
			// The empty line ends the request headers.
			s.getOutputStream().write(req.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().flush();

			// the answer is read byte by byte, so nothing of the tunnel is taken from the stream
			InputStream in = s.getInputStream();
			String status = readLine(in);
			// Stops at the empty line that ends the proxy's headers. End of stream before it
			// throws EOFException.
			while (!readLine(in).isEmpty()) {
				// skip the header fields
			}
			String[] parts = status.split(" ");
			// "HTTP/1.1 200 Connection established" gives parts[1] = "200". A reply such as 407 is
			// refused.
			if (parts.length < 2 || !parts[1].equals("200")) {
				throw new IOException("proxy refused tunnel to " + target + ": " + status);
			}
			return s;
		} catch (IOException | RuntimeException e) {
			// Also reached when a port or timeout setting cannot be parsed, so the socket is
			// closed on every failure.
			s.close();
			throw e;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("proxy closed the connection");
			}
			// CR is dropped, so CRLF and bare LF end a line alike.
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
