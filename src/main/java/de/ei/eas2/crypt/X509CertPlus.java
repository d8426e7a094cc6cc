package de.ei.eas2.crypt;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A certificate under an alias, either alone (a public certificate) or as a key entry: a chain
 * whose first element is the own certificate, with its private key. A certificate reply is a key
 * entry whose private key is still in the keystore, so it has a chain but no key here.
 */
public class X509CertPlus {

	private String alias;
	private final Certificate[] chain;
	private final PrivateKey key;
	/**
	 * Set by the constructor used, not derived from key: a certificate reply has keyCert true but
	 * a null key.
	 */
	private final boolean keyCert;

	/**
	 * A key entry; key may be null for a certificate reply.
	 */
	public X509CertPlus(String alias, Certificate[] chain, PrivateKey key) {
		this.alias = alias;
		// The array is kept, not copied, so later changes by the caller show here.
		this.chain = chain;
		this.key = key;
		this.keyCert = true;
	}

	/**
	 * A public certificate without a key.
	 */
	public X509CertPlus(String alias, X509Certificate cert) {
		this.alias = alias;
		this.chain = new Certificate[] {cert};
		this.key = null;
		this.keyCert = false;
	}

	/**
	 * Generates a new key pair and a self-signed certificate for it.
	 *
	 * @param alias     the alias of the new key entry
	 * @param sigAlg    signature algorithm of the certificate, e.g. "SHA256WITHRSA"; the key
	 *                  algorithm is taken from it (RSA, DSA or ECDSA)
	 * @param dn        subject and issuer, e.g. "CN=name, O=org, C=DE, E=mail@example.com"
	 * @param keyLength key size in bits, or null for the provider's default
	 * @param from      start of validity
	 * @param to        end of validity
	 */
	public X509CertPlus(String alias, String sigAlg, String dn, Integer keyLength, Date from, Date to)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, OperatorCreationException {
		// Takes the part after the last "WITH": "SHA256WITHRSA" gives "RSA" and "SHA384withECDSA"
		// gives "ECDSA". A name without "WITH" stays whole.
		String keyAlg = sigAlg.toUpperCase(Locale.ROOT).replaceAll("^.*WITH", "");
		// The JCA key pair generator knows EC, not ECDSA.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA".equals(keyAlg) ? "EC" : keyAlg);
		if (keyLength != null) {
			generator.initialize(keyLength);
		}
		KeyPair keyPair = generator.generateKeyPair();

		X500Name name = new X500Name(dn);
		// 63 random bits keep the serial non-negative and below 2^63.
		BigInteger serial = new BigInteger(63, new SecureRandom());
		ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(keyPair.getPrivate());
		// The same name as issuer and subject, signed with the new key itself, makes the
		// certificate self-signed.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, serial, from, to, name, keyPair.getPublic())
				.build(signer);

		this.alias = alias;
		this.chain = new Certificate[] {new JcaX509CertificateConverter().getCertificate(holder)};
		this.key = keyPair.getPrivate();
		this.keyCert = true;
	}

	/**
	 * True for a key entry (including a certificate reply), false for a public certificate.
	 */
	public boolean isKeyCert() {
		return keyCert;
	}

	public PrivateKey getKey() {
		return key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Certificate[] getChain() {
		return chain;
	}

	/**
	 * The own certificate: the first one of the chain.
	 */
	public X509Certificate getCert() {
		return (X509Certificate) chain[0];
	}

	/**
	 * The common name (CN) of the certificate's subject; the whole subject if it has no CN.
	 */
	public String getDnCN() {
		// Re-encoded as a Bouncy Castle X500Name so the CN can be looked up by its attribute type.
		X500Name subject = X500Name.getInstance(getCert().getSubjectX500Principal().getEncoded());
		RDN[] cns = subject.getRDNs(BCStyle.CN);
		if (cns.length == 0) {
			return subject.toString();
		}
		// Only the first CN, and the first value of a multi-valued RDN, is returned.
		return IETFUtils.valueToString(cns[0].getFirst().getValue());
	}
}
