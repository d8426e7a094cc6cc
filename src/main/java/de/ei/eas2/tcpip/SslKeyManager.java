package de.ei.eas2.tcpip;

import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.db.Database;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one key of the AS2 certificates in the database for TLS: the server's certificate of an
 * HTTPS listener or the client certificate sent to a partner. It is offered whatever issuers the
 * peer names, as it is the one configured for that peer.
 */
public class SslKeyManager implements X509KeyManager {

	private final String alias;
	private final PrivateKey key;
	private final X509Certificate[] chain;

	/**
	 * Throws when the alias has no private key, so an unusable listener or client fails here
	 * rather than in the handshake.
	 */
	public SslKeyManager(String alias) throws KeyStoreException {
		KeyStore.PrivateKeyEntry entry = As2KeyStore.getPrivateKeyEntry(new Database(), alias);
		if (entry == null) {
			throw new KeyStoreException("no private key for AS2 certificate '" + alias + "'");
		}
		this.alias = alias;
		this.key = entry.getPrivateKey();
		Certificate[] certs = entry.getCertificateChain();
		// The copy throws ArrayStoreException if the chain holds a certificate that is not X.509.
		this.chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
	}

	/** whether the key fits a key type that TLS asks for, e.g. "RSA" or "EC" */
	private boolean fits(String keyType) {
		// Accepts the plain algorithm or the prefixed form: a key "EC" fits "EC" and "EC_EC" but
		// not "RSA"; null never fits.
		return keyType != null && (keyType.equals(key.getAlgorithm()) || keyType.startsWith(key.getAlgorithm() + "_"));
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// The issuers are ignored on purpose, see the class comment.
		return fits(keyType) ? new String[] { alias } : null;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		// The first key type that fits selects the alias; the socket is not looked at.
		for (String keyType : keyTypes) {
			if (fits(keyType)) {
				return alias;
			}
		}
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getClientAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return fits(keyType) ? alias : null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String a) {
		// A copy, so the caller cannot change the stored chain; any other alias gets null.
		return alias.equals(a) ? chain.clone() : null;
	}

	@Override
	public PrivateKey getPrivateKey(String a) {
		return alias.equals(a) ? key : null;
	}
}
