package de.ei.eas2.crypt.encoder;

import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keys and certificates of the AS2CERT table: each alias holds a JKS keystore with one entry
 * under that alias, protected with the keystore password of KeystoreTemplate.
 */
public class As2KeyStore {
	private static final Logger logger = LoggerFactory.getLogger(As2KeyStore.class);

	/** the JCA provider name of BouncyCastle; reading it registers the provider */
	public static final String PROVIDER;

	/** the keystore password of KeystoreTemplate */
	public static final String KEYSTORE_PWD = KeystoreTemplate.KEYSTORE_PWD;

	static {
		// Registers BouncyCastle only when no provider of that name is installed yet, so loading
		// this class twice adds it only once.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		PROVIDER = BouncyCastleProvider.PROVIDER_NAME;
	}

	private As2KeyStore() {
	}

	/** the private key with its chain stored under the alias, or null when there is none */
	public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(Database db, String alias) {
		try {
			KeyStore ks = load(db, alias);
			if (ks != null && ks.isKeyEntry(alias)) {
				// A key entry of another kind fails the cast; the ClassCastException is caught
				// below and the caller gets null.
				return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(KEYSTORE_PWD.toCharArray()));
			}
		} catch (GeneralSecurityException | ClassCastException e) {
			logger.warn("cannot read private key '{}': {}", alias, e.getMessage());
		}
		return null;
	}

	/** the certificate stored under the alias, or null when there is none */
	public static X509Certificate getCertificate(Database db, String alias) {
		try {
			KeyStore ks = load(db, alias);
			// A missing alias and a certificate that is not X.509 both end in null.
			if (ks != null && ks.getCertificate(alias) instanceof X509Certificate cert) {
				return cert;
			}
		} catch (GeneralSecurityException e) {
			logger.warn("cannot read certificate '{}': {}", alias, e.getMessage());
		}
		return null;
	}

	private static KeyStore load(Database db, String alias) throws GeneralSecurityException {
		if (alias == null) {
			return null;
		}
		byte[] bytes = db.getAs2KeyStore4Alias(alias);
		if (bytes == null) {
			logger.warn("no keystore for alias '{}'", alias);
			return null;
		}
		try {
			return new KeystoreTemplate().readKeystore(bytes);
		} catch (KeystoreTemplate.KeyStoreOperationException e) {
			// Wrapped so both public getters log it like any other key store failure and return
			// null instead of throwing.
			throw new GeneralSecurityException("keystore of '" + alias + "' unreadable: " + e.getMessage(), e);
		}
	}
}
