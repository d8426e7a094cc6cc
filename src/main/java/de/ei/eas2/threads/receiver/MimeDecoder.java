package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a received S/MIME message layer by layer: decrypts it with the keys of the partner (then
 * the global default keys), verifies a signature against the partner's certificates and
 * decompresses it, until the payload is reached. Works on the bytes as received, so the signature
 * and the MIC cover exactly what the sender sent.
 * <p>
 * The MIC (RFC 4130, 7.3.1) covers the signed MIME entity with its headers when the message is
 * signed; else the decrypted MIME entity when it is encrypted; else the message content without
 * headers. It is computed only when a MIC was requested.
 */
public class MimeDecoder {
	private static final Logger logger = LoggerFactory.getLogger(MimeDecoder.class);
	/**
	 * Bounds the nesting; after this many layers the current entity is taken as the payload.
	 */
	private static final int MAX_LAYERS = 8;

	private final Partner partner;
	private ErrorState errorState = new ErrorState();
	private DeEnveloper.MICSpec micRequest;
	private MimeMessage result;
	private long fileSize;
	private String messageDigest;
	private String verifiedCertSerialNumber;
	private String verifiedCertKeyAlias;
	private boolean receivedCertificate;
	private Database db;

	/** @param partner the sender, or null when it is not known */
	public MimeDecoder(Partner partner) {
		this.partner = partner;
	}

	/** the error state that decoding errors are added to */
	public void setCurrentErrorState(ErrorState errorState) {
		this.errorState = errorState;
	}

	/** the requested MIC, or null for none */
	public void setMicRequest(DeEnveloper.MICSpec micRequest) {
		this.micRequest = micRequest;
	}

	/**
	 * Decodes the message. Errors go to the error state; the result is then the message as far as
	 * it could be decoded.
	 */
	public void decodeData(MimeMessage msg) {
		// Set first so that getResult is never null, even when decoding fails at once.
		result = msg;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// The whole message, headers included, as bytes; every layer below is cut from these
			// bytes without reformatting.
			msg.writeTo(bo);
			Entity outer = new Entity(bo.toByteArray());
			Entity e = outer;
			byte[] signedContent = null;
			byte[] decrypted = null;
			for (int layer = 0; layer < MAX_LAYERS; layer++) {
				byte[] inner;
				if (e.isMimeType("multipart/signed")) {
					byte[][] parts = splitSigned(e);
					inner = parts[0];
					// Only the outermost signature is verified and used for the MIC; inner ones
					// are just unwrapped.
					if (signedContent == null) {
						signedContent = inner;
						verify(new CMSSignedData(new CMSProcessableByteArray(inner), new Entity(parts[1]).decodedBody()));
					}
				} else if (e.isMimeType("application/pkcs7-mime") || e.isMimeType("application/x-pkcs7-mime")) {
					byte[] cms = e.decodedBody();
					ASN1ObjectIdentifier type = ContentInfo.getInstance(cms).getContentType();
					if (CMSObjectIdentifiers.envelopedData.equals(type)) {
						inner = decrypt(new CMSEnvelopedData(cms));
						// Only the outermost decrypted entity is kept for the MIC.
						if (decrypted == null) {
							decrypted = inner;
						}
					} else if (CMSObjectIdentifiers.compressedData.equals(type)) {
						inner = decompress(cms);
					} else if (CMSObjectIdentifiers.signedData.equals(type)) {
						CMSSignedData sd = new CMSSignedData(cms);
						if (sd.getSignedContent() == null) {
							// certs-only: a certificate sent by the partner
							receivedCertificate = true;
							break;
						}
						inner = (byte[]) sd.getSignedContent().getContent();
						if (signedContent == null) {
							signedContent = inner;
							verify(sd);
						}
					} else {
						// An unknown CMS type ends the loop, and this entity is taken as the
						// payload.
						break;
					}
					if (inner == null) {
						// Decryption or decompression failed and is already in the error state; no
						// MIC and a size of 0 are reported, and the result stays the received
						// message.
						return;
					}
				} else {
					break;
				}
				e = new Entity(inner);
			}
			if (e.isMimeType("application/pkix-cert") || e.isMimeType("application/x-x509-ca-cert") || e.isMimeType("application/x-x509-user-cert")) {
				receivedCertificate = true;
			}
			// The MIC source follows the class comment: signed entity, else the decrypted entity,
			// else the outer body without headers.
			computeMic(signedContent != null ? signedContent : decrypted != null ? decrypted : outer.body);
			// A multipart payload is counted with its encoded body; any other payload is counted
			// after transfer decoding.
			fileSize = e.isMimeType("multipart/*") ? e.body.length : e.decodedBody().length;
			if (e != outer) {
				// The innermost entity is parsed again into a message; when nothing was unwrapped,
				// the received message stays.
				result = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(e.raw));
			}
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				ex.printStackTrace();
			}
			// Any other failure, e.g. broken MIME or CMS, is a processing error.
			fail(es -> es.setProcessingErr(true), "message could not be decoded: " + ex.getMessage());
		}
	}

	/** checks the signature against the partner's certificates; a failure goes to the error state */
	private void verify(CMSSignedData sd) {
		// Without a partner there are no candidates, so a signature always fails verification.
		List<PartnerCert> candidates = partner == null ? List.of() : CertService.getVerifySignaturePartnerCerts(partner.getPartnerCerts());
		// Every signer is tried with every candidate; the first match wins and records its
		// certificate.
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			for (PartnerCert pc : candidates) {
				X509Certificate cert = As2KeyStore.getCertificate(db(), pc.getKeyAlias());
				// Aliases whose certificate is not in the key store are skipped.
				if (cert == null) {
					continue;
				}
				try {
					if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(As2KeyStore.PROVIDER).build(cert))) {
						verifiedCertSerialNumber = cert.getSerialNumber().toString();
						verifiedCertKeyAlias = pc.getKeyAlias();
						logger.info("signature verified with certificate '{}'", verifiedCertKeyAlias);
						return;
					}
				} catch (Exception ex) {
					// A failure with one certificate is only logged, so the next can be tried.
					logger.debug("signature not verified with '{}': {}", pc.getKeyAlias(), ex.getMessage());
				}
			}
		}
		fail(es -> es.setVerifyErr(true), candidates.isEmpty()
				? "signature verification failed - no partner certificate configured"
				: "signature verification failed");
	}

	/**
	 * Decrypts with the first key whose certificate names a recipient, else with any key that
	 * works.
	 *
	 * @return the decrypted MIME entity, or null after adding the failure to the error state
	 */
	private byte[] decrypt(CMSEnvelopedData ed) {
		List<KeyStore.PrivateKeyEntry> keys = new ArrayList<>();
		for (PartnerCert pc : CertService.getDecryptionPartnerCerts(partner)) {
			KeyStore.PrivateKeyEntry entry = As2KeyStore.getPrivateKeyEntry(db(), pc.getKeyAlias());
			if (entry != null) {
				keys.add(entry);
			}
		}
		// First pass: only the recipient whose issuer and serial match the key's certificate.
		for (KeyStore.PrivateKeyEntry key : keys) {
			RecipientInformation ri = ed.getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) key.getCertificate()));
			if (ri != null) {
				byte[] data = decryptFor(ri, key);
				if (data != null) {
					return data;
				}
			}
		}
		// Second pass: every key against every recipient, for senders whose recipient IDs do not
		// match.
		Collection<RecipientInformation> recipients = ed.getRecipientInfos().getRecipients();
		for (KeyStore.PrivateKeyEntry key : keys) {
			for (RecipientInformation ri : recipients) {
				byte[] data = decryptFor(ri, key);
				if (data != null) {
					return data;
				}
			}
		}
		fail(es -> es.setDecryptErr(true), keys.isEmpty()
				? "decryption failed - no private key configured"
				: "decryption failed - no matching private key");
		return null;
	}

	private static byte[] decryptFor(RecipientInformation ri, KeyStore.PrivateKeyEntry key) {
		try {
			return ri.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(As2KeyStore.PROVIDER));
		} catch (CMSException | RuntimeException ex) {
			logger.debug("decryption attempt failed: {}", ex.getMessage());
			// Null instead of an exception, so the caller can try the next key or recipient.
			return null;
		}
	}

	private byte[] decompress(byte[] cms) {
		try {
			return new CMSCompressedData(cms).getContent(new ZlibExpanderProvider());
		} catch (CMSException ex) {
			fail(es -> es.setDecompressErr(true), "decompression failed: " + ex.getMessage());
			return null;
		}
	}

	private void computeMic(byte[] data) throws java.security.NoSuchAlgorithmException {
		String jcaName = DeEnveloper.MICSpec.getJcaDigestName(DeEnveloper.getMicAlgFromSpec(micRequest));
		// Without a usable algorithm no MIC is computed and getMessageDigest stays null.
		if (jcaName != null) {
			messageDigest = Base64.getEncoder().encodeToString(MessageDigest.getInstance(jcaName).digest(data));
		}
	}

	/** sets the error flag and adds the text to the error message */
	private void fail(Consumer<ErrorState> flag, String message) {
		logger.warn(message);
		flag.accept(errorState);
		String previous = errorState.getErrorMessage();
		// Messages add up: "a", then "b" gives "a; b".
		errorState.setErrorMessage(previous == null ? message : previous + "; " + message);
	}

	private Database db() {
		// Created only when a key or certificate is looked up, and then reused.
		if (db == null) {
			db = new Database();
		}
		return db;
	}

	/**
	 * The two parts of a multipart/signed body, each exactly as received (headers and content); the
	 * line end before a boundary belongs to the boundary.
	 */
	private static byte[][] splitSigned(Entity e) throws MessagingException {
		String boundary = e.type.getParameter("boundary");
		if (boundary == null) {
			throw new MessagingException("multipart/signed without boundary");
		}
		byte[] body = e.body;
		// E.g. with boundary "b", the body "--b\r\nA\r\n--b\r\nS\r\n--b--" gives the parts "A" and
		// "S".
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<byte[]> parts = new ArrayList<>();
		int next = findDelimiter(body, delimiter, 0);
		while (next >= 0) {
			int after = next + delimiter.length;
			// "--" right after the delimiter marks the closing delimiter, which ends the parts.
			if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
				break;
			}
			int start = after;
			// The rest of the delimiter line (transport padding, line end) belongs to no part.
			while (start < body.length && body[start] != '\n') {
				start++;
			}
			start++;
			next = findDelimiter(body, delimiter, start);
			// A part only counts when a later delimiter closes it; an unclosed part is dropped and
			// the count check fails.
			if (next < 0) {
				break;
			}
			int end = next;
			// Stripping the CRLF keeps the signed part byte-exact; with it, the signature and the
			// MIC would not match.
			if (end > start && body[end - 1] == '\n') {
				end--;
				if (end > start && body[end - 1] == '\r') {
					end--;
				}
			}
			parts.add(Arrays.copyOfRange(body, start, end));
		}
		// Exactly the signed content and the signature are allowed; a preamble is never counted.
		if (parts.size() != 2) {
			throw new MessagingException("multipart/signed with " + parts.size() + " parts");
		}
		return parts.toArray(new byte[2][]);
	}

	/** the index of the delimiter at the start of a line, from the given index on, or -1 */
	private static int findDelimiter(byte[] body, byte[] delimiter, int from) {
		outer: for (int i = Math.max(from, 0); i + delimiter.length <= body.length; i++) {
			// A delimiter counts only at the start of a line.
			if (i > 0 && body[i - 1] != '\n') {
				continue;
			}
			for (int j = 0; j < delimiter.length; j++) {
				if (body[i + j] != delimiter[j]) {
					continue outer;
				}
			}
			int after = i + delimiter.length;
			// What follows must end the delimiter, so "--b" does not match the start of "--bc".
			if (after == body.length || body[after] == '-' || body[after] == '\r' || body[after] == '\n' || body[after] == ' ' || body[after] == '\t') {
				return i;
			}
		}
		return -1;
	}

	/** the decoded message; the received message itself when nothing could be decoded. Never null. */
	public MimeMessage getResult() {
		return result;
	}

	public ErrorState getErrorState() {
		return errorState;
	}

	/** the size of the payload in bytes */
	public long getFileSize() {
		return fileSize;
	}

	/** the MIC in base64, or null when none was requested or it could not be computed */
	public String getMessageDigest() {
		return messageDigest;
	}

	/** the serial number (decimal) of the certificate that verified the signature, or null */
	public String getVerifiedCertSerialNumber() {
		return verifiedCertSerialNumber;
	}

	/** the alias of the certificate that verified the signature, or null */
	public String getVerifiedCertKeyAlias() {
		return verifiedCertKeyAlias;
	}

	/** true when the message carries a certificate instead of data */
	public boolean haveReceivedCertificate() {
		return receivedCertificate;
	}

	/** one MIME entity as bytes: its headers, Content-Type and (still transfer-encoded) body */
	private static final class Entity {
		final byte[] raw;
		final InternetHeaders headers;
		final ContentType type;
		final byte[] body;

		Entity(byte[] raw) throws MessagingException {
			this.raw = raw;
			ByteArrayInputStream in = new ByteArrayInputStream(raw);
			headers = new InternetHeaders(in);
			// For a byte array stream, available() is exactly the unread rest, so the body starts
			// right after the header block.
			body = Arrays.copyOfRange(raw, raw.length - in.available(), raw.length);
			ContentType ct = null;
			String value = headers.getHeader("Content-Type", null);
			if (value != null) {
				try {
					ct = new ContentType(value);
				} catch (ParseException ex) {
					logger.warn("invalid Content-Type: {}", value);
				}
			}
			type = ct;
		}

		boolean isMimeType(String mimeType) {
			return type != null && type.match(mimeType);
		}

		byte[] decodedBody() throws MessagingException, IOException {
			String cte = headers.getHeader("Content-Transfer-Encoding", null);
			if (cte == null) {
				return body;
			}
			cte = cte.trim().toLowerCase(Locale.ROOT);
			// These encodings, and a missing header, need no decoding; others, e.g. base64 or
			// quoted-printable, go through MimeUtility.
			if (cte.equals("7bit") || cte.equals("8bit") || cte.equals("binary")) {
				return body;
			}
			return MimeUtility.decode(new ByteArrayInputStream(body), cte).readAllBytes();
		}
	}
}
