/*
 * Reads the HTTP answer to a request sent over an IOHandler and turns it into transaction state.
 * The status line and header are read, interim 1xx answers are skipped, and the body is read in
 * chunked coding, by Content-Length, or up to the end of the connection. A non-2xx status throws.
 * Otherwise the item kind and the partner's ack mode decide whether the transaction is finished
 * now, left waiting for an asynchronous MDN, or settled by the synchronous MDN in the body, which
 * is rebuilt as a MIME message, decoded by MimeDecoder and stored.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.receiver.MimeDecoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the partner's HTTP answer to an AS2 transfer: a plain acknowledgement, or the synchronous
 * MDN when the partner's ack mode asks for one. The MDN's signature is checked with the partner's
 * certificates, its MIC against the one computed when the message was encoded. Closes the
 * connection.
 */
public class AS2AckReceiver extends AckReceiver {
	private static final Logger logger = LoggerFactory.getLogger(AS2AckReceiver.class);
	/**
	 * The longest header or chunk-size line read in one go is 64 KiB; the 64 MiB cap applies to
	 * chunked bodies and to bodies read to the end of the connection.
	 */
	private static final int MAX_LINE = 64 * 1024;
	private static final int MAX_BODY = 64 * 1024 * 1024;
	private static final int ACKMODE_SYNC = 1;
	private static final int ACKMODE_ASYNC = 2;

	private final IOHandler h;
	private final SendPartner part;
	private final SendItem item;

	public AS2AckReceiver(IOHandler h, SendPartner part, SendItem item) {
		this.h = h;
		this.part = part;
		this.item = item;
	}

	@Override
	public void receiveAck() throws Exception {
		Transaction t = item.getTransaction();
		Partner p = part.getPartner();
		try {
			String statusLine;
			InternetHeaders headers;
			int status;
			// Repeats while the status is 1xx, so an interim answer such as 100 Continue is read
			// with its header and discarded before the real answer.
			do {
				statusLine = new String(h.readLine(MAX_LINE), StandardCharsets.ISO_8859_1).trim();
				if (statusLine.isEmpty()) {
					throw new EOFException("connection closed without an answer");
				}
				headers = new InternetHeaders(new ByteArrayInputStream(readHeader()));
				String[] fields = statusLine.split(" +");
				// From "HTTP/1.1 200 OK" the second field gives 200; a line whose second field is
				// not three digits gives 0, which ends the loop and fails the 2xx check below.
				status = fields.length > 1 && fields[1].matches("\\d{3}") ? Integer.parseInt(fields[1]) : 0;
			} while (status >= 100 && status < 200);
			byte[] body = readBody(headers);
			logger.info("answer: {}", statusLine);
			if (status < 200 || status > 299) {
				throw new IOException("partner answered '" + statusLine + "'");
			}

			// An MDN item needs only a 2xx answer; its transaction is marked as MDN done.
			if (item instanceof SendMdnItem) {
				t.setMdndone(1);
			} else if (p.getAckmode() == ACKMODE_SYNC) {
				readMdn(t, p, headers, body);
			} else if (p.getAckmode() == ACKMODE_ASYNC) {
				// The transaction is not marked done, so it stays open for the MDN that arrives
				// later.
				t.setDescr("data sent - waiting for asynchronous MDN");
			} else {
				// With no receipt requested, the 2xx answer alone completes the transaction.
				t.setStatus(2);
				t.setDone(1);
				t.setInprocess(0);
			}
		} finally {
			// The connection is closed on every path, including the exceptions above.
			h.close();
		}
	}

	/** the header lines up to the empty line that ends them */
	private byte[] readHeader() throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		byte[] line;
		do {
			line = h.readLine(MAX_LINE);
			// An empty read counts as a closed connection; a blank line such as CRLF ends the
			// header and is kept in the returned bytes.
			if (line.length == 0) {
				throw new EOFException("connection closed in the answer's header");
			}
			head.writeBytes(line);
		} while (!new String(line, StandardCharsets.ISO_8859_1).isBlank());
		return head.toByteArray();
	}

	private byte[] readBody(InternetHeaders headers) throws IOException {
		String length = headers.getHeader("Content-Length", null);
		String coding = headers.getHeader("Transfer-Encoding", null);
		// Chunked coding is checked before Content-Length, so it wins when both are present.
		if (coding != null && coding.toLowerCase(Locale.ROOT).contains("chunked")) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int size;
			// Each size line is hex, and any extension after a semicolon is ignored: "1a;x" gives
			// 26. A size of 0 ends the body.
			while ((size = Integer.parseInt(new String(h.readLine(MAX_LINE), StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16)) > 0) {
				if (body.size() + size > MAX_BODY) {
					throw new IOException("answer longer than " + MAX_BODY + " bytes");
				}
				body.writeBytes(h.readFile(size));
				// Consumes the line end that follows each chunk's data.
				h.readLine(MAX_LINE);
			}
			// Reads the trailer section up to its empty line, which finishes reading the answer
			// from the connection.
			readHeader();
			return body.toByteArray();
		}
		if (length != null) {
			return h.readFile(Integer.parseInt(length.trim()));
		}
		return h.readToEnd(MAX_BODY);
	}

	/**
	 * Reads the synchronous MDN: its signature must verify, its disposition and, when a signed
	 * receipt was asked for, its MIC decide the outcome.
	 */
	private void readMdn(Transaction t, Partner p, InternetHeaders headers, byte[] body) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The HTTP header fields are put back in front of the body so that the content type the
		// MDN needs is part of one parseable MIME message.
		for (Enumeration<String> e = headers.getAllHeaderLines(); e.hasMoreElements();) {
			raw.writeBytes((e.nextElement() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		raw.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		raw.writeBytes(body);
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));

		MimeDecoder decoder = new MimeDecoder(p);
		decoder.decodeData(msg);
		// Any error that MimeDecoder records rejects the MDN before it is stored.
		if (decoder.getErrorState().hasError()) {
			throw new IOException("MDN not accepted: " + decoder.getErrorState().getErrorMessage());
		}
		if (!decoder.getResult().isMimeType("multipart/report")) {
			throw new IOException("no MDN in the answer");
		}
		// The MDN is stored before its disposition is judged, so a failed or mismatching MDN is
		// kept as well.
		MdnMessages.storeMdnMessage(t.getId(), msg);
		DeEnveloper fields = new DeEnveloper();
		for (MimeHelper.BinaryMailBodyPart bp : MimeHelper.convMime2BinParts(decoder.getResult())) {
			// Only disposition-notification parts are scanned for fields; other parts are ignored.
			if (bp.getType() != null && bp.getType().toLowerCase(Locale.ROOT).startsWith("message/disposition-notification")) {
				fields.scanMdn(bp.getContent());
			}
		}
		DeEnveloper.MdnDisposition disposition = DeEnveloper.parseDisposition(fields.getHeaderValue("mdn_disposition"));
		String rcm = fields.getHeaderValue("mdn_received-content-mic");
		String mic = rcm == null ? null : DeEnveloper.getMicFromRCM(rcm).getMic();
		logger.info("MDN received: {}, MIC {}", disposition.text, mic);

		t.setStatus(3);
		t.setDone(1);
		t.setInprocess(0);
		t.setMdndone(1);
		t.setDescr("MDN: " + disposition.text);
		// A failed disposition marks an error whatever the MIC says. Otherwise, for a signed
		// message, a missing MIC or one unequal to the MIC stored at encoding also counts as an
		// error. Unsigned messages get no MIC check here.
		if (disposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
			t.setError(1);
			t.setMdnerror(1);
		} else if (p.getSign() != 0 && (mic == null || !mic.equals(t.getMic()))) {
			logger.warn("MIC mismatch: sent {}, MDN {}", t.getMic(), mic);
			t.setError(1);
			t.setMdnerror(1);
			t.setDescr("MDN: MIC mismatch");
		}
	}
}
