/*
 * Builds a signed S/MIME entity as raw bytes in a single process call. It looks up the signing key
 * through CertService and As2KeyStore, picks the algorithm, signs the part's written bytes with
 * BouncyCastle, and then writes the multipart/signed framing by hand around those same bytes. The
 * result is kept in the instance, so getRawProcessingResult has something to return only after a
 * process call has succeeded.
 */
package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs a MIME part for a partner: a multipart/signed entity (RFC 5751) with the part exactly as
 * given and a detached CMS signature, made with the partner's signature key (or the global
 * default key) and the partner's signature algorithm (or the configured default).
 */
public class Signer {
	private static final Logger logger = LoggerFactory.getLogger(Signer.class);
	/**
	 * MIME needs CRLF line ends, and the framing written here around the embedded content uses
	 * them throughout.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Maps the digest OID of the CMS signer info to the micalg token of the multipart/signed
	 * header. Any digest not listed here makes process write micalg=unknown.
	 */
	private static final Map<String, String> MICALGS = Map.of(
			PKCSObjectIdentifiers.md5.getId(), "md5",
			OIWObjectIdentifiers.idSHA1.getId(), "sha1",
			NISTObjectIdentifiers.id_sha224.getId(), "sha-224",
			NISTObjectIdentifiers.id_sha256.getId(), "sha-256",
			NISTObjectIdentifiers.id_sha384.getId(), "sha-384",
			NISTObjectIdentifiers.id_sha512.getId(), "sha-512");

	private final Partner partner;
	/**
	 * Set only as the last step of process, so a call that throws leaves the previous result, or
	 * null, in place.
	 */
	private byte[] rawResult;

	public Signer(Partner partner) {
		this.partner = partner;
	}

	/** signs the part; the result is then available from getRawProcessingResult() */
	public void process(MimeBodyPart part) throws IOException, MessagingException, GeneralSecurityException, CMSException, OperatorCreationException {
		String alias = CertService.getSignatureCertificateAlias(partner);
		// A null alias skips the keystore lookup, so the thrown message tells a missing
		// configuration apart from an alias whose key is absent or unreadable.
		KeyStore.PrivateKeyEntry key = alias == null ? null : As2KeyStore.getPrivateKeyEntry(new Database(), alias);
		if (key == null) {
			throw new GeneralSecurityException(alias == null ? "no signature key configured" : "signature key '" + alias + "' not found");
		}
		// A null partner, or a blank signAlgo, falls back to the configured default. The name must
		// be one JcaSimpleSignerInfoGeneratorBuilder accepts, such as SHA256WITHRSA.
		String algorithm = partner == null || partner.getSignAlgo() == null || partner.getSignAlgo().isBlank()
				? PropertyReader.getAs2SignatureAlgorithm() : partner.getSignAlgo();
		logger.debug("signing with key '{}', algorithm {}", alias, algorithm);

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The part's headers and body, written once; these exact bytes are both signed and
		// embedded below, so a digest over the first body part matches the signature.
		part.writeTo(content);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(As2KeyStore.PROVIDER)
				.build(algorithm, key.getPrivateKey(), (X509Certificate) key.getCertificate()));
		// Puts the key's whole certificate chain into the signature, so a receiver can build the
		// path to the signer certificate.
		gen.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
		// false makes the signature detached: the content is not encapsulated and travels only as
		// the first body part.
		CMSSignedData signature = gen.generate(new CMSProcessableByteArray(content.toByteArray()), false);
		// Only one signer info was added, so the first one gives the digest; e.g. SHA256WITHRSA
		// signs with SHA-256, which yields micalg=sha-256.
		String micalg = MICALGS.getOrDefault(signature.getSignerInfos().iterator().next().getDigestAlgOID(), "unknown");

		// A UUID without dashes adds 32 hex digits after the prefix, so the boundary is unlikely
		// to occur in the content.
		String boundary = "----=_Signed_" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ascii("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + micalg
				+ "; boundary=\"" + boundary + "\"" + CRLF + "MIME-Version: 1.0" + CRLF + CRLF));
		out.writeBytes(ascii("--" + boundary + CRLF));
		out.writeBytes(content.toByteArray());
		// Under MIME the CRLF before a delimiter belongs to the delimiter, so the signed content
		// ends exactly where writeTo ended.
		out.writeBytes(ascii(CRLF + "--" + boundary + CRLF
				+ "Content-Type: application/pkcs7-signature; name=smime.p7s" + CRLF
				+ "Content-Transfer-Encoding: base64" + CRLF
				+ "Content-Disposition: attachment; filename=smime.p7s" + CRLF + CRLF));
		// The MIME encoder breaks the base64 into lines of at most 76 characters separated by
		// CRLF.
		out.writeBytes(Base64.getMimeEncoder().encode(signature.getEncoded()));
		out.writeBytes(ascii(CRLF + "--" + boundary + "--" + CRLF));
		rawResult = out.toByteArray();
	}

	/**
	 * The signed entity: its MIME header lines (Content-Type on one line, MIME-Version), an empty
	 * line and the multipart/signed body.
	 */
	public byte[] getRawProcessingResult() {
		return rawResult;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
