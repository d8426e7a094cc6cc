package de.ei.eas2.as2;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

/**
 * Builds the HTTP replies to a received AS2 message: the plain acknowledgement, the refusal and the
 * synchronous MDN (RFC 4130, 7.4; RFC 3798).
 * <p>
 * An unsigned MDN is one complete HTTP response. For a signed one, createMDN gives the MIME entity
 * of the multipart/report to be signed, and getHttpHeaderForSignedMDN the HTTP header lines that
 * go before the signed entity: the entity's own MIME header lines follow them and end the HTTP
 * header.
 */
public class Enveloper {
	private static final String SERVER = "EAS2";
	private static final String CRLF = "\r\n";

	private final Optional<Long> serverId;
	private Partner partner;
	private String origMsgid;
	private String messageId;

	public Enveloper(Optional<Long> serverId) {
		this.serverId = serverId;
	}

	/** the partner the MDN goes to; its myid is the MDN's sender, its hisid the recipient */
	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	/** the Message-ID of the received message, with its angle brackets */
	public void setOrigMsgid(String origMsgid) {
		this.origMsgid = origMsgid;
	}

	/** an empty 200 OK */
	public static byte[] httpAck() {
		return httpAck("200 OK");
	}

	/** an empty reply with the given status, e.g. "200 OK" or "401 Unauthorized - profile not found" */
	public static byte[] httpAck(String statusLine) {
		// Every reply closes the connection.
		return ascii("HTTP/1.1 " + statusLine + CRLF + commonHeaders() + "Content-Length: 0" + CRLF + "Connection: close" + CRLF + CRLF);
	}

	/** a 503 Service Unavailable reply with the text as its body */
	public static byte[] httpNoService(String text) {
		// Content-Length counts the UTF-8 bytes, not the characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		return concat(ascii("HTTP/1.1 503 Service Unavailable" + CRLF + commonHeaders()
				+ "Content-Type: text/plain; charset=utf-8" + CRLF
				+ "Content-Length: " + body.length + CRLF + "Connection: close" + CRLF + CRLF), body);
	}

	/**
	 * Builds the MDN for the received message.
	 *
	 * @param err    the errors found; they choose the disposition
	 * @param mic    the MIC of the received content in base64, or null
	 * @param micalg the MIC's algorithm, or null
	 * @param signed true to get the MIME entity to be signed, false for the whole HTTP response
	 */
	public byte[] createMDN(ErrorState err, String mic, String micalg, boolean signed) {
		// A fresh boundary is made for each MDN: the prefix followed by 32 hex digits.
		String boundary = "----=_MDN_" + UUID.randomUUID().toString().replace("-", "");
		String contentType = "multipart/report; report-type=disposition-notification; boundary=\"" + boundary + "\"";

		String text = "The AS2 message with Message-ID " + origMsgid + " has been received." + CRLF;
		if (err != null && err.hasError()) {
			// When the duplicate flag is the only error, the text is a warning rather than an
			// error.
			text += (getDisposition(err).contains("/warning") ? "Warning: " : "It could not be processed: ")
					+ err.getErrorMessage() + CRLF;
		} else if (partner != null && partner.getReceiptText() != null && !partner.getReceiptText().isBlank()) {
			text += partner.getReceiptText() + CRLF;
		} else {
			text += "It has been processed. This receipt does not say that the content was read or understood." + CRLF;
		}

		String as2To = partner == null ? null : partner.getMyid();
		StringBuilder fields = new StringBuilder();
		String instance = PropertyReader.getEas2InstanceName();
		// This gives "EAS2", or "EAS2; <instance>" when an instance name is set.
		fields.append("Reporting-UA: ").append(SERVER).append(instance == null ? "" : "; " + instance).append(CRLF);
		fields.append("Original-Recipient: rfc822; ").append(as2To).append(CRLF);
		fields.append("Final-Recipient: rfc822; ").append(as2To).append(CRLF);
		fields.append("Original-Message-ID: ").append(origMsgid).append(CRLF);
		fields.append("Disposition: ").append(getDisposition(err)).append(CRLF);
		// The field is written as "mic, alg", the form that DeEnveloper.getMicFromRCM reads back.
		if (mic != null && micalg != null) {
			fields.append("Received-Content-MIC: ").append(mic).append(", ").append(micalg).append(CRLF);
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The text part is sent as 8bit because its UTF-8 may hold non-ASCII characters. The
		// notification fields go through ascii().
		body.writeBytes(ascii("--" + boundary + CRLF + "Content-Type: text/plain; charset=utf-8" + CRLF
				+ "Content-Transfer-Encoding: 8bit" + CRLF + CRLF));
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		body.writeBytes(ascii(CRLF + "--" + boundary + CRLF + "Content-Type: message/disposition-notification" + CRLF
				+ "Content-Transfer-Encoding: 7bit" + CRLF + CRLF + fields + CRLF + "--" + boundary + "--" + CRLF));

		if (signed) {
			// Only the entity's own header and body are returned. The HTTP header comes from
			// getHttpHeaderForSignedMDN.
			return concat(ascii("Content-Type: " + contentType + CRLF + CRLF), body.toByteArray());
		}
		// Content-Length counts only the bytes after the blank line.
		return concat(ascii(mdnHeader(body.size()) + "MIME-Version: 1.0" + CRLF + "Content-Type: " + contentType + CRLF + CRLF),
				body.toByteArray());
	}

	/**
	 * The HTTP header for a signed MDN, without the empty line that ends it: the signed entity
	 * (its MIME header lines, an empty line, its body) follows it.
	 */
	public byte[] getHttpHeaderForSignedMDN(byte[] signedBody) {
		// The first empty line ("\n\n" or "\n\r\n") ends the entity's header. For "Content-Type:
		// x\r\n\r\nABC", that gives 22 - 19 = 3. With no empty line, the length is 0.
		int bodyStart = signedBody.length;
		for (int i = 0; i + 1 < signedBody.length; i++) {
			if (signedBody[i] == '\n' && (signedBody[i + 1] == '\n' || (signedBody[i + 1] == '\r' && i + 2 < signedBody.length && signedBody[i + 2] == '\n'))) {
				bodyStart = i + (signedBody[i + 1] == '\n' ? 2 : 3);
				break;
			}
		}
		return ascii(mdnHeader(signedBody.length - bodyStart));
	}

	/**
	 * The Disposition field for the errors: processed, processed/warning for a duplicate, else
	 * processed/error with the RFC 4130 modifier.
	 */
	public static String getDisposition(ErrorState err) {
		// The order of the checks sets the priority. A duplicate is reported, as a warning, only
		// when no other flag is set.
		String status;
		if (err == null || !err.hasError()) {
			status = "processed";
		} else if (err.isDecryptErr()) {
			status = "processed/error: decryption-failed";
		} else if (err.isVerifyErr()) {
			status = "processed/error: authentication-failed";
		} else if (err.isDecompressErr()) {
			status = "processed/error: decompression-failed";
		} else if (err.isProcessingErr() || err.isPartnerErr() || err.isPartnerDisabledErr()) {
			status = "processed/error: unexpected-processing-error";
		} else {
			status = "processed/warning: duplicate-document";
		}
		return "automatic-action/MDN-sent-automatically; " + status;
	}

	private String mdnHeader(int contentLength) {
		StringBuilder h = new StringBuilder("HTTP/1.1 200 OK" + CRLF + commonHeaders());
		h.append("AS2-Version: 1.2").append(CRLF);
		h.append("AS2-From: ").append(as2Name(partner == null ? null : partner.getMyid())).append(CRLF);
		h.append("AS2-To: ").append(as2Name(partner == null ? null : partner.getHisid())).append(CRLF);
		if (PropertyReader.isCreateMessageIdForSyncMdn()) {
			// The Message-ID is made once per Enveloper, so repeated calls reuse it.
			if (messageId == null) {
				// For example: "<MDN-7-<uuid>@host>", or "<MDN-<uuid>@host>" when there is no
				// server id.
				messageId = "<MDN-" + serverId.map(id -> id + "-").orElse("") + UUID.randomUUID() + "@" + PropertyReader.getConnHttpHost() + ">";
			}
			h.append("Message-ID: ").append(messageId).append(CRLF);
		}
		h.append("Content-Length: ").append(contentLength).append(CRLF);
		h.append("Connection: close").append(CRLF);
		return h.toString();
	}

	/** an AS2 name, quoted when it holds characters that a token may not */
	private static String as2Name(String name) {
		if (name == null) {
			return "";
		}
		// Names made only of HTTP token characters stay as they are. Others are quoted, with
		// backslashes and quotes escaped, so "my id" becomes "\"my id\"".
		return name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") ? name : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String commonHeaders() {
		// The date is in RFC 1123 format, and the UTC offset prints as GMT.
		return "Server: " + SERVER + CRLF + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + CRLF;
	}

	private static byte[] ascii(String s) {
		// Characters outside ASCII become '?'.
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
