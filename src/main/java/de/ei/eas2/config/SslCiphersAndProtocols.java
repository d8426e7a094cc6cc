package de.ei.eas2.config;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends the cipher suites and then the protocols that this JVM supports for TLS, each list ended
 * by a line "@DONE@".
 */
public class SslCiphersAndProtocols extends ConfigCommandRunner {

	public SslCiphersAndProtocols(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			// Supported parameters list everything the default context can do, not only what is
			// enabled by default.
			final SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
			for (String cipher : supported.getCipherSuites()) {
				h.writeString(cipher);
			}
			// This marker ends the cipher list, so the client knows where the protocols start.
			h.writeString("@DONE@");
			for (String protocol : supported.getProtocols()) {
				h.writeString(protocol);
			}
			h.writeString("@DONE@");
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new CommandRunnerException(e);
		}
	}
}
