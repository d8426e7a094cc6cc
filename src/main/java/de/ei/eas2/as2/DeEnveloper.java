package de.ei.eas2.as2;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an AS2 request from HTTP into a MIME message and gives its headers; also reads the fields
 * of a received MDN (with the prefix "mdn_") and parses the AS2 header values for MDN requests,
 * MICs and dispositions (RFC 4130, RFC 3798).
 */
public class DeEnveloper {
	private static final Logger logger = LoggerFactory.getLogger(DeEnveloper.class);

	/**
	 * At most 65536 bytes in one header line, counting its line ending.
	 */
	private static final int MAX_HEADER_LINE = 64 * 1024;
	/**
	 * The request line and all header lines together may hold at most 1048576 bytes.
	 */
	private static final int MAX_HEADER_SIZE = 1024 * 1024;
	/**
	 * Every accepted body length stays below Integer.MAX_VALUE, so the casts to int below cannot
	 * wrap. Here it is 2147483631 bytes.
	 */
	private static final int MAX_BODY_SIZE = Integer.MAX_VALUE - 16;
	/**
	 * A field name holds only letters, digits and hyphens, with optional blanks around the colon.
	 * Lines that do not match are skipped.
	 */
	private static final Pattern FIELD = Pattern.compile("^([A-Za-z0-9-]+)[ \\t]*:[ \\t]*(.*)$");

	private final IOHandler ioHandler;
	/** header values by lower-case name; MDN fields carry the prefix "mdn_" */
	private final Map<String, String> headers = new HashMap<>();
	private String requestUri;

	public DeEnveloper(IOHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	/** for reading MDN fields only */
	public DeEnveloper() {
		this(null);
	}

	/**
	 * Reads one HTTP request. The HTTP headers become the headers of the returned message, the body
	 * (with the chunked transfer coding removed) its content.
	 *
	 * @throws NoSuchMethodException for a request other than POST (e.g. a GET probe), after its header was read
	 * @throws IOHandler.ReadOverflowException when the header or the body is too long
	 */
	public MimeMessage readMessage() throws IOException, NoSuchMethodException, MessagingException {
		// This collects the raw bytes of the request line and header, so that every
		// ReadOverflowException carries what was read so far.
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		byte[] requestLine;
		// Blank lines before the request line are skipped. An empty array means the stream ended.
		do {
			requestLine = readHeaderLine(head);
			if (requestLine.length == 0) {
				throw new EOFException("connection closed before HTTP request");
			}
		} while (isBlank(requestLine));
		// Trimming drops the CRLF. For example, "POST /as2 HTTP/1.1" splits into three parts.
		String[] request = new String(requestLine, StandardCharsets.ISO_8859_1).trim().split("[ \\t]+");
		if (request.length < 2) {
			throw new IOException("invalid HTTP request line: " + new String(requestLine, StandardCharsets.ISO_8859_1).trim());
		}
		requestUri = request[1];
		// A request line without a version counts as HTTP/1.0, and that decides how a body without
		// a length is read below.
		String httpVersion = request.length > 2 ? request[2] : "HTTP/1.0";

		ByteArrayOutputStream mimeHeader = new ByteArrayOutputStream();
		byte[] line;
		// The blank line that ends the header is kept in mimeHeader, so the body appended later
		// starts after it.
		do {
			line = readHeaderLine(head);
			if (line.length == 0) {
				throw new EOFException("connection closed in HTTP header");
			}
			mimeHeader.write(line);
		} while (!isBlank(line));
		InternetHeaders ih = new InternetHeaders(new ByteArrayInputStream(mimeHeader.toByteArray()));
		for (Enumeration<Header> e = ih.getAllHeaders(); e.hasMoreElements();) {
			Header h = e.nextElement();
			// When a name occurs twice, the first value is kept. Folded continuation lines are
			// joined into one line.
			headers.putIfAbsent(h.getName().toLowerCase(Locale.ROOT), unfold(h.getValue()));
		}
		logger.debug("HTTP request: {} {} {}", request[0], requestUri, httpVersion);
		// The headers are stored before a non-POST request is refused, so getHeaderValue still
		// works for it.
		if (!"POST".equalsIgnoreCase(request[0])) {
			throw new NoSuchMethodException(request[0] + " " + requestUri);
		}
		// The client may hold back the body until it gets this interim reply. Without it, the body
		// read below would wait on the client.
		if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
			ioHandler.writeFile("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}

		byte[] body;
		String transferEncoding = headers.get("transfer-encoding");
		String contentLength = headers.get("content-length");
		// Chunked coding takes precedence over Content-Length when both are given.
		if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked")) {
			body = readChunked(head.toByteArray());
		} else if (contentLength != null) {
			long len;
			try {
				len = Long.parseLong(contentLength.trim());
			} catch (NumberFormatException e) {
				throw new IOException("invalid Content-Length: " + contentLength);
			}
			// The length is checked while it is still a long. Casting 3000000000 to int would give
			// a negative number.
			if (len < 0 || len > MAX_BODY_SIZE) {
				throw new IOHandler.ReadOverflowException("Content-Length " + len + " not accepted", head.toByteArray(), null);
			}
			body = ioHandler.readFile((int) len);
		} else if (httpVersion.equalsIgnoreCase("HTTP/1.0")) {
			// without a length, an HTTP/1.0 body ends when the client ends its output
			try {
				// Only an HTTP/1.0 body may end with the stream. An HTTP/1.1 request with no
				// length and no chunking has an empty body.
				body = ioHandler.readToEnd(MAX_BODY_SIZE);
			} catch (IOHandler.ReadOverflowException e) {
				// The new exception carries the header bytes together with the partial body.
				throw new IOHandler.ReadOverflowException(e.getMessage(), head.toByteArray(), e.getBuffer2());
			}
		} else {
			body = new byte[0];
		}
		// Appending the body after the header lets MimeMessage take the HTTP header fields as its
		// MIME headers.
		mimeHeader.write(body);
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mimeHeader.toByteArray()));
	}

	/**
	 * Every line counts toward MAX_HEADER_SIZE. On overflow, the partial line from getBuffer1 is
	 * added, so the exception holds all bytes read.
	 */
	private byte[] readHeaderLine(ByteArrayOutputStream head) throws IOException {
		try {
			byte[] line = ioHandler.readLine(MAX_HEADER_LINE);
			head.write(line);
			if (head.size() > MAX_HEADER_SIZE) {
				throw new IOHandler.ReadOverflowException("HTTP header longer than " + MAX_HEADER_SIZE + " bytes", head.toByteArray(), null);
			}
			return line;
		} catch (IOHandler.ReadOverflowException e) {
			if (e.getBuffer1() != null) {
				head.write(e.getBuffer1());
			}
			throw new IOHandler.ReadOverflowException(e.getMessage(), head.toByteArray(), null);
		}
	}

	/**
	 * Chunk sizes are hexadecimal, and extensions after ';' are ignored. For example, "1a;x=y"
	 * gives 26 bytes. After the zero chunk, trailer lines are read and dropped until a blank line
	 * or the end of the stream.
	 */
	private byte[] readChunked(byte[] head) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (true) {
			String sizeLine = new String(ioHandler.readLine(MAX_HEADER_LINE), StandardCharsets.ISO_8859_1).trim();
			int semi = sizeLine.indexOf(';');
			long size;
			try {
				size = Long.parseLong(semi < 0 ? sizeLine : sizeLine.substring(0, semi).trim(), 16);
			} catch (NumberFormatException e) {
				throw new IOException("invalid chunk size: " + sizeLine);
			}
			if (size == 0) {
				byte[] trailer;
				do {
					trailer = ioHandler.readLine(MAX_HEADER_LINE);
				} while (trailer.length > 0 && !isBlank(trailer));
				return body.toByteArray();
			}
			// Long.parseLong accepts a leading minus sign, so negative sizes must be refused here.
			// The sum is computed as a long, so it cannot overflow.
			if (size < 0 || body.size() + size > MAX_BODY_SIZE) {
				throw new IOHandler.ReadOverflowException("chunked body too long", head, body.toByteArray());
			}
			body.write(ioHandler.readFile((int) size));
			// This drops the CRLF that follows the data of each chunk.
			ioHandler.readLine(MAX_HEADER_LINE);
		}
	}

	/**
	 * An empty array also counts as blank, so callers test for length 0 first to detect the end of
	 * the stream.
	 */
	private static boolean isBlank(byte[] line) {
		for (byte b : line) {
			if (b != '\r' && b != '\n') {
				return false;
			}
		}
		return true;
	}

	private static String unfold(String value) {
		return value == null ? null : value.replaceAll("\\r?\\n[ \\t]*", " ").trim();
	}

	/** the value of a header or MDN field; the name in lower case, MDN fields as "mdn_<field>" */
	public String getHeaderValue(String name) {
		return headers.get(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * A plain HTTP upload instead of an AS2 message: uploads must be allowed and go to a URI below
	 * the upload URI base (over HTTPS only, when so configured).
	 */
	public boolean isHttpUpload() {
		// With the MDN-only constructor there is no ioHandler, which counts as not SSL.
		String base = PropertyReader.getHttpUploadUriBase();
		if (!PropertyReader.isHttpUploadAllowed() || requestUri == null || base == null || base.isEmpty()) {
			return false;
		}
		if (PropertyReader.isHttpUploadSslOnly() && (ioHandler == null || !ioHandler.isSsl())) {
			return false;
		}
		// This is a plain prefix test on the request URI exactly as sent.
		return requestUri.startsWith(base);
	}

	/** the software of the sender as it names itself (User-Agent, else Server), or null */
	public String getRemoteServerIdentification() {
		String id = headers.get("user-agent");
		return id != null ? id : headers.get("server");
	}

	/**
	 * Reads the fields of one part of an MDN (message/disposition-notification) or of a delivery
	 * status report into the header values, each as "mdn_" followed by the field name in lower case.
	 * A later part overrides the fields of an earlier one.
	 */
	public void scanMdn(byte[] content) {
		if (content == null) {
			return;
		}
		// ISO-8859-1 maps each byte to one char. Folded lines are joined before the text is split
		// into lines.
		String text = new String(content, StandardCharsets.ISO_8859_1).replaceAll("\\r?\\n[ \\t]+", " ");
		for (String line : text.split("\\r?\\n")) {
			Matcher m = FIELD.matcher(line);
			if (m.matches()) {
				// For example, "Disposition: ..." is stored as "mdn_disposition". A repeated field
				// overrides the earlier value.
				headers.put("mdn_" + m.group(1).toLowerCase(Locale.ROOT), m.group(2).trim());
			}
		}
	}

	/** the address for the asynchronous MDN from a Receipt-Delivery-Option, or null when it cannot be read */
	public UrlSpec getUrlFromRDO(String rdo) {
		String s = rdo.trim();
		if (s.toLowerCase(Locale.ROOT).startsWith("mailto:")) {
			// Everything after "mailto:" is taken as the mail address. Host, port and URI stay
			// empty.
			return new UrlSpec(null, 0, null, s.substring("mailto:".length()).trim(), false);
		}
		try {
			URI u = new URI(s);
			String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
			// URIs without a host, and schemes other than http and https, cannot be used.
			if (u.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
				logger.warn("unsupported receipt delivery option: {}", rdo);
				return null;
			}
			boolean ssl = scheme.equals("https");
			// Without an explicit port, https gets 443 and http gets 80.
			int port = u.getPort() < 0 ? (ssl ? 443 : 80) : u.getPort();
			// The raw path and query keep their percent-encoding as sent. An empty path becomes
			// "/".
			String uri = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
			if (u.getRawQuery() != null) {
				uri += "?" + u.getRawQuery();
			}
			return new UrlSpec(u.getHost(), port, uri, null, ssl);
		} catch (URISyntaxException e) {
			logger.warn("invalid receipt delivery option: {}", rdo);
			return null;
		}
	}

	/**
	 * The MIC request of a Disposition-Notification-Options header, e.g.
	 * "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256, sha1".
	 *
	 * @return null when no signed receipt with a supported MIC algorithm is requested
	 */
	public static MICSpec getMicFromDNO(String dno) {
		// If there is no signed-receipt-protocol parameter, the protocol counts as acceptable.
		boolean protocolOk = true;
		String micalg = null;
		List<String> algorithms = new ArrayList<>();
		for (String param : dno.split(";")) {
			int eq = param.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = param.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			String[] values = param.substring(eq + 1).split(",");
			// values[0] is the importance (required/optional)
			if (name.equals("signed-receipt-protocol")) {
				protocolOk = false;
				for (int i = 1; i < values.length; i++) {
					// It is enough if any one listed protocol is pkcs7-signature.
					protocolOk |= values[i].trim().equalsIgnoreCase("pkcs7-signature");
				}
			} else if (name.equals("signed-receipt-micalg")) {
				// The raw value is kept, including its importance. For the example above, that is
				// "optional, sha-256, sha1", which yields the algorithms [sha-256, sha1] in the
				// sender's order.
				micalg = param.substring(eq + 1).trim();
				for (int i = 1; i < values.length; i++) {
					String alg = MICSpec.normalize(values[i]);
					if (alg != null) {
						algorithms.add(alg);
					}
				}
			}
		}
		// This is also null when there is no signed-receipt-micalg parameter at all.
		if (!protocolOk || algorithms.isEmpty()) {
			return null;
		}
		return new MICSpec(micalg, algorithms);
	}

	/** the MIC of a Received-Content-MIC field, e.g. "base64digest, sha-256" */
	public static MICSpec getMicFromRCM(String rcm) {
		// The MIC is split from the algorithm at the last comma. An unknown algorithm still
		// returns the MIC, with an empty algorithm list.
		int comma = rcm.lastIndexOf(',');
		List<String> algorithms = new ArrayList<>();
		if (comma < 0) {
			return new MICSpec(rcm.trim(), algorithms);
		}
		String alg = MICSpec.normalize(rcm.substring(comma + 1));
		if (alg != null) {
			algorithms.add(alg);
		}
		return new MICSpec(rcm.substring(0, comma).trim(), algorithms);
	}

	/** the first supported algorithm of a MIC spec (as in MICSpec.getDigestAlgorithms()), or null */
	public static String getMicAlgFromSpec(MICSpec spec) {
		// The first supported algorithm in the sender's order is used.
		return spec == null || spec.algorithms.isEmpty() ? null : spec.algorithms.get(0);
	}

	/**
	 * The meaning of an MDN's Disposition field, e.g. "automatic-action/MDN-sent-automatically;
	 * processed/error: decryption-failed". processed/error, failed, denied and deleted count as
	 * failed; a missing disposition too.
	 */
	public static MdnDisposition parseDisposition(String disposition) {
		MdnDisposition d = new MdnDisposition();
		if (disposition == null) {
			d.type = MdnDisposition.DispositionType.failed;
			d.text = "MDN without disposition";
			return d;
		}
		// Text after the first ';' is the status, and the action mode is dropped. For example,
		// "processed/Warning: duplicate-document" gives processedWarning.
		int semi = disposition.indexOf(';');
		String status = (semi < 0 ? disposition : disposition.substring(semi + 1)).trim();
		d.text = status;
		String lower = status.toLowerCase(Locale.ROOT);
		int slash = lower.indexOf('/');
		String type = (slash < 0 ? lower : lower.substring(0, slash)).trim();
		String modifier = slash < 0 ? "" : lower.substring(slash + 1).trim();
		// Any other type, such as failed, denied or deleted, counts as failed.
		if (type.equals("processed") || type.equals("displayed") || type.equals("dispatched")) {
			if (modifier.startsWith("error") || modifier.startsWith("failure")) {
				d.type = MdnDisposition.DispositionType.failed;
			} else if (modifier.startsWith("warning")) {
				d.type = MdnDisposition.DispositionType.processedWarning;
			} else {
				d.type = MdnDisposition.DispositionType.processed;
			}
		} else {
			d.type = MdnDisposition.DispositionType.failed;
		}
		return d;
	}

	/** where an asynchronous MDN goes: an HTTP(S) URL or a mail address */
	public static class UrlSpec {
		private final String server;
		private final int portno;
		private final String uri;
		private final String email;
		private final boolean ssl;

		UrlSpec(String server, int portno, String uri, String email, boolean ssl) {
			this.server = server;
			this.portno = portno;
			this.uri = uri;
			this.email = email;
			this.ssl = ssl;
		}

		public String getServer() {
			return server;
		}

		public int getPortno() {
			return portno;
		}

		/** the path and query, null for a mail address */
		public String getUri() {
			return uri;
		}

		public String getEmail() {
			return email;
		}

		public boolean isSsl() {
			return ssl;
		}
	}

	/**
	 * A MIC with its algorithm (from Received-Content-MIC) or a MIC request (from
	 * Disposition-Notification-Options, then getMic() is the requested value). The algorithms are
	 * held in the names of getDigestAlgorithms().
	 */
	public static class MICSpec {
		/**
		 * This array and JCA_NAMES are matched by index, so both must list the same algorithm at
		 * each position. The first entry is the default.
		 */
		private static final String[] DIGEST_ALGORITHMS = { "sha-256", "sha-384", "sha-512", "sha-224", "sha1", "md5" };
		private static final String[] JCA_NAMES = { "SHA-256", "SHA-384", "SHA-512", "SHA-224", "SHA-1", "MD5" };

		private final String mic;
		private final List<String> algorithms;

		MICSpec(String mic, List<String> algorithms) {
			this.mic = mic;
			this.algorithms = algorithms;
		}

		public String getMic() {
			return mic;
		}

		/** the MIC algorithms this server supports */
		public static String[] getDigestAlgorithms() {
			// This returns a copy, so callers cannot change the table.
			return DIGEST_ALGORITHMS.clone();
		}

		public static String getDefaultDigestAlgorithm() {
			return DIGEST_ALGORITHMS[0];
		}

		/** the JCA digest name of a MIC algorithm in any usual spelling (sha-256, SHA256, sha1, ...), or null */
		public static String getJcaDigestName(String micalg) {
			String alg = normalize(micalg);
			for (int i = 0; i < DIGEST_ALGORITHMS.length; i++) {
				if (DIGEST_ALGORITHMS[i].equals(alg)) {
					return JCA_NAMES[i];
				}
			}
			return null;
		}

		/** the name of getDigestAlgorithms() for an algorithm in any usual spelling, or null */
		static String normalize(String alg) {
			if (alg == null) {
				return null;
			}
			// Quotes, hyphens and underscores are removed and case is ignored. So "SHA_256" and
			// "\"sha256\"" both give "sha-256", and "SHA1" gives "sha1".
			String key = alg.trim().replace("\"", "").replace("-", "").replace("_", "").toLowerCase(Locale.ROOT);
			for (String a : DIGEST_ALGORITHMS) {
				if (a.replace("-", "").equals(key)) {
					return a;
				}
			}
			return null;
		}
	}

	/** the meaning of an MDN's disposition; the text is the disposition without its action mode */
	public static class MdnDisposition {
		public enum DispositionType {
			processed, processedWarning, failed
		}

		public DispositionType type;
		public String text;
	}
}
