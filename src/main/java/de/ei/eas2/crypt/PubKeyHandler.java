package de.ei.eas2.crypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads public certificates from an uploaded file: a DER or PEM certificate, a certificate reply
 * (a PKCS#7 chain or several PEM certificates), or a JKS/PKCS#12 keystore whose certificates can be
 * read without a password.
 */
public class PubKeyHandler {
	private static final Logger logger = LoggerFactory.getLogger(PubKeyHandler.class);

	/**
	 * Kept as a byte stream so each reader can start again from the beginning with reset().
	 */
	private final ByteArrayInputStream in;
	/**
	 * Empty until readPubKey succeeds, and getCertPlus refuses an empty chain.
	 */
	private List<X509Certificate> chain = Collections.emptyList();

	/**
	 * Thrown when the data holds no readable certificate.
	 */
	public static class ReadPubKeyException extends Exception {
		public ReadPubKeyException(String message) {
			super(message);
		}
	}

	public PubKeyHandler(byte[] data) {
		this.in = new ByteArrayInputStream(data);
	}

	/**
	 * Reads the certificates and orders them from the end-entity certificate up to the root.
	 */
	public void readPubKey() throws ReadPubKeyException {
		List<X509Certificate> certs = new ArrayList<>();
		try {
			// The mark is 0, so reset() starts at the first byte, also on a repeated call.
			in.reset();
			// The X.509 factory reads one DER or PEM certificate, several concatenated PEM
			// certificates, or a PKCS#7 chain.
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				certs.add((X509Certificate) c);
			}
		} catch (CertificateException | RuntimeException e) {
			logger.debug("Data is not a certificate: {}", e.getMessage());
		}
		if (certs.isEmpty()) {
			// Keystores are only tried when no certificate could be parsed.
			certs = readKeyStoreCertificates();
		}
		if (certs.isEmpty()) {
			throw new ReadPubKeyException("No certificate found in the given data.");
		}
		chain = orderChain(certs);
	}

	/**
	 * The certificates read: for a certificate reply the whole chain as a key entry without a key,
	 * otherwise the end-entity certificate alone.
	 */
	public X509CertPlus getCertPlus(String alias, boolean isCertReply) throws ReadPubKeyException {
		if (chain.isEmpty()) {
			throw new ReadPubKeyException("No certificate has been read.");
		}
		if (isCertReply) {
			return new X509CertPlus(alias, chain.toArray(new Certificate[0]), null);
		}
		return new X509CertPlus(alias, chain.get(0));
	}

	public void close() throws IOException {
		in.close();
	}

	/**
	 * Tries the data as a JKS and as a PKCS#12 keystore and returns the first entry's chain or
	 * certificate.
	 */
	private List<X509Certificate> readKeyStoreCertificates() {
		// JKS is tried first, then PKCS12. The first type that loads and has an entry with a
		// certificate wins.
		for (String type : new String[] {"JKS", "PKCS12"}) {
			try {
				in.reset();
				KeyStore ks = KeyStore.getInstance(type);
				// A null password loads the store without an integrity check. Data that needs a
				// password fails here, and the next type is tried.
				ks.load(in, null);
				// Only the first alias, in the store's order, that has a certificate is used.
				for (String alias : Collections.list(ks.aliases())) {
					Certificate[] certs = ks.getCertificateChain(alias);
					// A trusted-certificate entry has no chain, only a single certificate.
					if (certs == null && ks.getCertificate(alias) != null) {
						certs = new Certificate[] {ks.getCertificate(alias)};
					}
					if (certs != null) {
						List<X509Certificate> result = new ArrayList<>();
						for (Certificate c : certs) {
							// A non-X.509 certificate throws ClassCastException, which is caught
							// below, and the next type is tried.
							result.add((X509Certificate) c);
						}
						return result;
					}
				}
			} catch (Exception e) {
				logger.debug("Data is not a readable {} keystore: {}", type, e.getMessage());
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Puts the certificate that issued no other one first and follows the issuers from there;
	 * certificates that do not fit into this chain are appended.
	 */
	private static List<X509Certificate> orderChain(Collection<X509Certificate> certs) {
		// E.g. [root, leaf, intermediate] becomes [leaf, intermediate, root]. The leaf issued none
		// of the others, the intermediate issued the leaf, and the root issued the intermediate.
		List<X509Certificate> rest = new ArrayList<>(certs);
		X509Certificate current = rest.stream()
				.filter(c -> rest.stream().noneMatch(o -> isIssuerOf(c, o)))
				.findFirst().orElse(rest.get(0));
		List<X509Certificate> ordered = new ArrayList<>();
		while (current != null) {
			ordered.add(current);
			// Removing each placed certificate stops the walk when certificates issue each other.
			rest.remove(current);
			X509Certificate child = current;
			current = rest.stream().filter(c -> isIssuerOf(c, child)).findFirst().orElse(null);
		}
		ordered.addAll(rest);
		return ordered;
	}

	private static boolean isIssuerOf(X509Certificate issuer, X509Certificate cert) {
		// Matches by names only. The equals check keeps a self-signed root from issuing itself, so
		// it is not placed twice.
		return !issuer.equals(cert) && issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}
}
