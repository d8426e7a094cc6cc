/*
 * Turns one outgoing item into the complete bytes of an HTTP POST, once, in the constructor. A
 * message's payload becomes a MIME body part, which is then optionally compressed, signed and
 * encrypted, each step wrapping the previous entity. Its MIC is taken from the stage that the
 * partner's flags select, and is stored on the transaction together with the size and the message
 * id. An MDN is assembled by hand as a multipart/report and optionally signed. Both paths end in
 * post, which moves the entity's own header lines into the HTTP header and sends the rest as the
 * request body.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP POST of an outgoing item. A message is compressed, signed and encrypted as the partner
 * says (in that order) and asks for the receipt of the partner's ack mode; its MIC (RFC 4130,
 * 7.3.1, computed as MimeDecoder does) is kept on the transaction for the check of the MDN. An
 * asynchronous MDN is built from its MDN file and signed when the received message asked for a
 * signed receipt.
 */
public class MimeEncoder {
	private static final Logger logger = LoggerFactory.getLogger(MimeEncoder.class);
	private static final String CRLF = "\r\n";
	/**
	 * Ack mode values: 1 asks for a synchronous MDN on the same connection and 2 for an
	 * asynchronous one through Receipt-Delivery-Option; any other value adds no receipt request.
	 */
	private static final int ACKMODE_SYNC = 1;
	private static final int ACKMODE_ASYNC = 2;

	/**
	 * The full request, header and body, built once in the constructor; getEncoded returns this
	 * same array.
	 */
	private final byte[] encoded;

	public MimeEncoder(SendPartner part, SendItem item) throws Exception {
		Partner p = part.getPartner();
		Transaction t = item.getTransaction();
		// An MDN item carries its MDNFile and is not read as a payload; every other item sends its
		// file's whole content, read into memory.
		if (item instanceof SendMdnItem) {
			encoded = encodeMdn(p, t, ((SendMdnItem) item).getMdn());
		} else {
			// The transaction's AS2 name takes precedence over the file name as the name in the
			// MIME part.
			encoded = encodeMessage(p, t, Files.readAllBytes(item.getFile()),
					t.getAs2Name() != null ? t.getAs2Name() : item.getFile().getFileName().toString());
		}
	}

	/** the HTTP request: header and body */
	public byte[] getEncoded() {
		return encoded;
	}

	private static byte[] encodeMessage(Partner p, Transaction t, byte[] data, String name) throws Exception {
		Mimer mimer = new Mimer();
		mimer.setFileInfo(new FileTypeCombo(name, t.getContType() != null ? t.getContType() : "application/octet-stream"));
		mimer.process(data);
		byte[] entity = toBytes(mimer.getMimeBodyPartForDirectUsage());
		// Compression comes first, so signing and encryption below wrap the compressed-data entity
		// rather than the plain part.
		if (p.getCompress() != 0) {
			entity = pkcs7("compressed-data",
					new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(entity), new ZlibCompressor()).getEncoded());
		}
		// The MIC input depends on the flags: when signing, it is the entity as re-serialised by
		// MimerForMdn; when only encrypting, it is the whole entity including its header lines;
		// with neither, it is only the bytes after the entity's header, as bodyStart finds them.
		byte[] micContent;
		if (p.getSign() != 0) {
			MimerForMdn signable = new MimerForMdn();
			signable.process(entity);
			micContent = toBytes(signable.getMimeBodyPart());
			// Signing happens after the MIC content is taken, so the MIC covers the unsigned
			// entity.
			entity = sign(p, entity);
		} else if (p.getEncrypt() != 0) {
			micContent = entity;
		} else {
			micContent = Arrays.copyOfRange(entity, bodyStart(entity), entity.length);
		}
		// Encryption is the last wrapping, so a signed message ends up as enveloped data that
		// contains the multipart/signed entity.
		if (p.getEncrypt() != 0) {
			entity = encrypt(p, entity);
		}

		// A missing or blank partner micalg falls back to DeEnveloper's default; the chosen name
		// is stored on the transaction and also announced in the receipt options below.
		String micalg = p.getMicAlg() == null || p.getMicAlg().isBlank() ? DeEnveloper.MICSpec.getDefaultDigestAlgorithm() : p.getMicAlg();
		t.setMicalg(micalg);
		t.setMic(Base64.getEncoder().encodeToString(MessageDigest.getInstance(DeEnveloper.MICSpec.getJcaDigestName(micalg)).digest(micContent)));
		// The size is that of the raw payload read from the file, not that of the encoded entity.
		t.setSize(data.length);
		// A transaction that already has a message id keeps it; only a transaction without one
		// gets a generated id.
		if (t.getMsgid() == null) {
			t.setMsgid(SendItem.generateMessageId(Optional.ofNullable(t.getServerId())));
		}

		StringBuilder h = new StringBuilder();
		if (t.getSubject() != null) {
			// Non-ASCII subjects are encoded, then folded with 9 as the length already used, which
			// is the length of "Subject: ".
			h.append("Subject: ").append(MimeUtility.fold(9, MimeUtility.encodeText(t.getSubject()))).append(CRLF);
		}
		if (p.getAckmode() == ACKMODE_SYNC || p.getAckmode() == ACKMODE_ASYNC) {
			h.append("Disposition-Notification-To: ").append(as2Name(p.getMyid())).append(CRLF);
			// A signed receipt is requested only when the message itself is signed.
			if (p.getSign() != 0) {
				h.append("Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, ")
						.append(micalg).append(CRLF);
			}
			if (p.getAckmode() == ACKMODE_ASYNC) {
				String https = PropertyReader.getAsyncMdnUrlHttps();
				// The HTTPS receipt URL is used only when the partner is set to SSL and that URL
				// is configured and not blank; otherwise the HTTP one is given.
				h.append("Receipt-Delivery-Option: ")
						.append(p.getUsessl() != 0 && https != null && !https.isBlank() ? https : PropertyReader.getAsyncMdnUrlHttp()).append(CRLF);
			}
		}
		if (p.getHttpuser() != null && !p.getHttpuser().isBlank()) {
			// A null password becomes empty; for user u and password p the field carries the
			// Base64 of "u:p", which is "dTpw".
			String credentials = p.getHttpuser() + ":" + (p.getHttppasswd() == null ? "" : p.getHttppasswd());
			h.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append(CRLF);
		}
		logger.debug("message encoded: sign {}, encrypt {}, compress {}, MIC {} ({})", p.getSign(), p.getEncrypt(), p.getCompress(), t.getMic(), micalg);
		return post(p.getServer(), p.getPortno(), p.getUri(), p.getMyid(), p.getHisid(), t.getMsgid(), h.toString(), entity);
	}

	private static byte[] encodeMdn(Partner p, Transaction t, MDNFile mdn) throws Exception {
		// The random UUID without dashes gives each MDN its own boundary string.
		String boundary = "----=_MDN_" + UUID.randomUUID().toString().replace("-", "");
		String text = "The AS2 message with Message-ID <" + mdn.getMessageId() + "> has been received." + CRLF;
		// An error text replaces the receipt text; isDisperror only decides whether it is worded
		// as a failure or as a warning.
		if (mdn.getErrortext() != null) {
			text += (mdn.isDisperror() ? "It could not be processed: " : "Warning: ") + mdn.getErrortext() + CRLF;
		} else {
			text += (mdn.getReceipttext() != null ? mdn.getReceipttext()
					: "It has been processed. This receipt does not say that the content was read or understood.") + CRLF;
		}
		StringBuilder fields = new StringBuilder();
		fields.append("Reporting-UA: EAS2").append(CRLF);
		fields.append("Original-Recipient: rfc822; ").append(mdn.getAs2From()).append(CRLF);
		fields.append("Final-Recipient: rfc822; ").append(mdn.getAs2From()).append(CRLF);
		fields.append("Original-Message-ID: <").append(mdn.getMessageId()).append(">").append(CRLF);
		fields.append("Disposition: automatic-action/MDN-sent-automatically; ").append(mdn.getDisptype()).append(CRLF);
		// Received-Content-MIC is written only when both the MIC and its algorithm are known.
		if (mdn.getMic() != null && mdn.getMicalg() != null) {
			fields.append("Received-Content-MIC: ").append(mdn.getMic()).append(", ").append(mdn.getMicalg()).append(CRLF);
		}

		ByteArrayOutputStream entity = new ByteArrayOutputStream();
		// The report's Content-Type line comes first, ahead of the boundary-delimited parts, so
		// post can lift it into the HTTP header; the text part is UTF-8 at 8bit, while the
		// notification fields are declared 7bit.
		entity.writeBytes(ascii("Content-Type: multipart/report; report-type=disposition-notification; boundary=\"" + boundary + "\"" + CRLF + CRLF
				+ "--" + boundary + CRLF + "Content-Type: text/plain; charset=utf-8" + CRLF + "Content-Transfer-Encoding: 8bit" + CRLF + CRLF));
		entity.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		entity.writeBytes(ascii(CRLF + "--" + boundary + CRLF + "Content-Type: message/disposition-notification" + CRLF
				+ "Content-Transfer-Encoding: 7bit" + CRLF + CRLF + fields + CRLF + "--" + boundary + "--" + CRLF));
		byte[] body = entity.toByteArray();
		// A signing failure of type GeneralSecurityException still sends the MDN, unsigned; any
		// other exception ends the encoding.
		if (mdn.isSigned()) {
			try {
				body = sign(p, body);
			} catch (GeneralSecurityException e) {
				logger.warn("MDN sent unsigned: {}", e.getMessage());
			}
		}
		// The MDN gets a fresh message id that is not stored on the transaction, and it goes to
		// the transaction's server, port and URI with the MDN file's AS2 From and To names.
		String msgid = SendItem.generateMessageId(Optional.ofNullable(t.getServerId()));
		return post(t.getServer(), t.getPortno(), t.getUri(), mdn.getAs2From(), mdn.getAs2To(), msgid, "", body);
	}

	/** the entity signed with the partner's signature key (multipart/signed) */
	private static byte[] sign(Partner p, byte[] entity) throws Exception {
		MimerForMdn signable = new MimerForMdn();
		signable.process(entity);
		Signer signer = new Signer(p);
		signer.process(signable.getMimeBodyPart());
		return signer.getRawProcessingResult();
	}

	/** the entity encrypted for the partner's certificate with the partner's cipher (or as2.encryption.cipher) */
	private static byte[] encrypt(Partner p, byte[] entity) throws Exception {
		// Without a certificate alias, or without a stored certificate for it, encryption stops
		// with a GeneralSecurityException instead of going on.
		String alias = CertService.getEncryptionCertificateAlias(p);
		X509Certificate cert = alias == null ? null : As2KeyStore.getCertificate(new Database(), alias);
		if (cert == null) {
			throw new GeneralSecurityException("no encryption certificate for partner " + p.getPid());
		}
		String cipher = p.getCipher() == null || p.getCipher().isBlank() ? PropertyReader.getAs2EncryptionCipher() : p.getCipher();
		// The cipher name is looked up by reflection as a public static field of BouncyCastle's
		// CMSAlgorithm, so it must match a field name such as AES128_CBC exactly, apart from
		// surrounding blanks; any other name throws NoSuchFieldException.
		ASN1ObjectIdentifier algorithm = (ASN1ObjectIdentifier) CMSAlgorithm.class.getField(cipher.trim()).get(null);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(As2KeyStore.PROVIDER));
		return pkcs7("enveloped-data", gen.generate(new CMSProcessableByteArray(entity),
				new JceCMSContentEncryptorBuilder(algorithm).setProvider(As2KeyStore.PROVIDER).build()).getEncoded());
	}

	/**
	 * Wraps DER bytes as an application/pkcs7-mime entity with binary transfer encoding and
	 * smime.p7m as both name and filename.
	 */
	private static byte[] pkcs7(String smimeType, byte[] der) {
		return concat(ascii("Content-Type: application/pkcs7-mime; smime-type=" + smimeType + "; name=smime.p7m" + CRLF
				+ "Content-Transfer-Encoding: binary" + CRLF + "Content-Disposition: attachment; filename=smime.p7m" + CRLF + CRLF), der);
	}

	/**
	 * The POST of a MIME entity: the AS2 header fields, the extra ones, then the entity's own header
	 * lines as HTTP header fields and its body as the request's body.
	 */
	private static byte[] post(String host, int port, String uri, String as2From, String as2To, String msgid, String extraHeaders, byte[] entity) {
		// start splits the entity: the bytes before it are header lines, and the bytes from it on
		// are the request body, whose length goes into Content-Length.
		int start = bodyStart(entity);
		StringBuilder h = new StringBuilder();
		h.append("POST ").append(uri == null || uri.isEmpty() ? "/" : uri).append(" HTTP/1.1").append(CRLF);
		h.append("Host: ").append(host).append(":").append(port).append(CRLF);
		h.append("User-Agent: EAS2").append(CRLF);
		h.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append(CRLF);
		h.append("Connection: close").append(CRLF);
		h.append("AS2-Version: 1.2").append(CRLF);
		h.append("AS2-From: ").append(as2Name(as2From)).append(CRLF);
		h.append("AS2-To: ").append(as2Name(as2To)).append(CRLF);
		h.append("Message-ID: <").append(msgid).append(">").append(CRLF);
		h.append("MIME-Version: 1.0").append(CRLF);
		// The extra fields (subject, receipt request, authorization) come before the entity's
		// header lines; an MDN passes an empty string here.
		h.append(extraHeaders);
		// The split breaks only before a line that does not start with a blank or a tab, so a
		// folded header line stays in one piece; each piece is re-ended with CRLF.
		for (String line : new String(entity, 0, start, StandardCharsets.ISO_8859_1).split("\r?\n(?![ \t])")) {
			// Blank pieces and the entity's own MIME-Version line are dropped, because
			// MIME-Version was already written above.
			if (!line.isBlank() && !line.toLowerCase(Locale.ROOT).startsWith("mime-version:")) {
				h.append(line).append(CRLF);
			}
		}
		h.append("Content-Length: ").append(entity.length - start).append(CRLF).append(CRLF);
		// The header is encoded as ISO-8859-1, the charset used to read the entity's header bytes,
		// so each byte maps back to itself.
		return concat(h.toString().getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOfRange(entity, start, entity.length));
	}

	/** the index after the empty line that ends the entity's header */
	private static int bodyStart(byte[] entity) {
		// Accepts LF LF or LF CR LF as the end of the header. For "A: b\r\n\r\nX" the match is at
		// index 5 (LF, CR, LF) and 8, the index of X, is returned. An entity without such a line
		// counts as all header, gets its own length, and so has an empty body.
		for (int i = 0; i + 1 < entity.length; i++) {
			if (entity[i] == '\n' && entity[i + 1] == '\n') {
				return i + 2;
			}
			if (entity[i] == '\n' && entity[i + 1] == '\r' && i + 2 < entity.length && entity[i + 2] == '\n') {
				return i + 3;
			}
		}
		return entity.length;
	}

	/** an AS2 name, quoted when it holds characters that a token may not */
	private static String as2Name(String name) {
		if (name == null) {
			return "";
		}
		// A name made only of token characters is sent unchanged; any other name is quoted, with
		// backslashes and quotes escaped, so My Id becomes "My Id" in quotes. A null name yields
		// an empty value.
		return name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") ? name : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] toBytes(MimeBodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
