/*
 * Starts an archive server, a GreenMail SMTP server and the AS2 server on free local ports, all
 * rooted in one temporary directory, then registers our key, our certificate, the partner's
 * certificate and two partners in the database. Each test writes raw HTTP bytes over a socket to
 * the server's HTTP port and checks the answer, the transactions in the database, the interface
 * files and the archive. Messages are built with the MimeDecoderTest helpers: compressed, signed
 * with the partner's key, then enveloped for our certificate. The database, keys and servers are
 * static and shared by all tests, so each test uses its own Message-ID to keep its transactions
 * apart.
 */
package de.ei.eas2.threads.receiver;

import static de.ei.eas2.TestServer.as2Cert;
import static de.ei.eas2.TestServer.certificate;
import static de.ei.eas2.TestServer.keyPair;
import static de.ei.eas2.TestServer.keyStore;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.DNO;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.PAYLOAD;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.envelope;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.partnerCert;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.senderMic;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.serialize;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.signedCompressedPayload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.TestServer;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.jacars.server.ArchiveServer;

/**
 * AS2 messages, MDNs and uploads posted by a plain HTTP client to the running server's listener.
 */
class ReceiverTest {

	@TempDir
	static Path dir;

	private static ArchiveServer archive;
	private static GreenMail smtp;
	private static Database db;
	private static KeyPair partnerKeys;
	private static X509Certificate ourCert;
	private static X509Certificate partnerCert;

	@BeforeAll
	static void start() throws Exception {
		final int archivePort = freePort();
		final int smtpPort = freePort();
		// Archived documents land in dir/archive as a .properties file plus a .dat file with the
		// same id, which archived() and the first test read back.
		archive = new ArchiveServer(archivePort, dir.resolve("archive"), "eas2", "eas2");
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The archive and SMTP ports tie the server to the two test servers;
		// interface.root.primary is where the out_mdn files checked by the async test appear, and
		// the upload settings open the /upload path used by the upload test.
		TestServer.start("interface.root.primary=" + dir.resolve("interface"), "iotrace.directory=" + dir.resolve("iotrace"),
				"jacars.port=" + archivePort, "mail.host=127.0.0.1", "mail.port=" + smtpPort, "mail.operator.transactionCentric=1",
				"http.upload.allow=1", "http.upload.uribase=/upload", "interface.dbwatcher.interval.scan=300");
		final KeyPair ourKeys = keyPair();
		ourCert = certificate(ourKeys, "CN=us");
		partnerKeys = keyPair();
		partnerCert = certificate(partnerKeys, "CN=partner");
		db = new Database();
		// "us" holds our private key with our certificate, "us-cert" only our certificate, and
		// "partner" only the partner's certificate; a partner's decoder verifies our MDNs through
		// "us-cert".
		db.addAs2Cert(as2Cert("us", keyStore("us", ourKeys, ourCert)));
		db.addAs2Cert(as2Cert("us-cert", keyStore("us-cert", null, ourCert)));
		db.addAs2Cert(as2Cert("partner", keyStore("partner", null, partnerCert)));
		// Only the AS2 ids PARTNER and UPLOADER are known here; STRANGER gets a partner only
		// inside the orphan test, after its first message.
		db.addPartner(partner("P1", "PARTNER", 0));
		db.addPartner(partner("UPL", "UPLOADER", 1));
	}

	@AfterAll
	static void stop() {
		archive.stop();
		smtp.stop();
	}

	/** jobs 1 and 7: signed, encrypted, compressed with a signed sync MDN; the file is saved and archived */
	@Test
	void signedEncryptedCompressedMessageGetsSignedMdn() throws Exception {
		final MimeBodyPart signed = signedCompressedPayload(partnerKeys, partnerCert);
		// DNO asks for a signed receipt with sha-256, so the server answers with a signed sync MDN
		// in the response body.
		final String answer = post("/as2", as2Headers("PARTNER", "ME", "<m1@partner>") + "Disposition-Notification-To: x@partner\r\n"
				+ "Disposition-Notification-Options: " + DNO + "\r\n", envelope(serialize(signed), ourCert));
		assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);

		// the partner's side: it verifies the MDN with our certificate
		final Partner atPartner = new Partner();
		atPartner.setPartnerCerts(List.of(partnerCert("us-cert", false)));
		final MimeDecoder decoder = new MimeDecoder(atPartner);
		// Skipping the status line leaves the HTTP headers and body, which parse as one MIME
		// message whose Content-Type header is the MDN's.
		decoder.decodeData(new MimeMessage(null, new ByteArrayInputStream(answer.substring(answer.indexOf("\r\n") + 2)
				.getBytes(StandardCharsets.ISO_8859_1))));
		assertFalse(decoder.getErrorState().hasError(), decoder.getErrorState().getErrorMessage());
		assertEquals("us-cert", decoder.getVerifiedCertKeyAlias());
		final DeEnveloper mdn = new DeEnveloper();
		for (MimeHelper.BinaryMailBodyPart p : MimeHelper.convMime2BinParts(decoder.getResult())) {
			mdn.scanMdn(p.getContent());
		}
		assertEquals(DeEnveloper.MdnDisposition.DispositionType.processed,
				DeEnveloper.parseDisposition(mdn.getHeaderValue("mdn_disposition")).type);
		// The received-content MIC must equal the SHA-256 that senderMic computes over the
		// compressed part with its headers, which is the signed entity.
		assertEquals(senderMic(signed), DeEnveloper.getMicFromRCM(mdn.getHeaderValue("mdn_received-content-mic")).getMic());

		// Message-IDs are looked up without angle brackets; "R" selects the received transaction.
		final Transaction t = db.getTransactionFromMsgId("m1@partner", "R");
		assertEquals(3, t.getStatus());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(Paths.get(t.getName())));
		// A .res file next to the saved payload records the MIME file name of the part.
		assertTrue(Files.readString(Paths.get(t.getName() + ".res")).contains("FILENAME      [order.edi]"));

		final Properties archived = archived("m1@partner");
		assertEquals(t.getOrgDocid(), archived.getProperty("orgDocId"));
		// The archived .dat must hold the decoded payload, not the S/MIME message.
		assertArrayEquals(PAYLOAD, Files.readAllBytes(dir.resolve("archive").resolve(archived.getProperty("id") + ".dat")));
	}

	/** job 2: no MDN requested gives the ack; an async MDN request gives the ack and the MDN file for the send side */
	@Test
	void ackWithoutMdnAndAsyncMdnLeftForSender() throws Exception {
		final byte[] message = envelope(serialize(signedCompressedPayload(partnerKeys, partnerCert)), ourCert);
		// Without Disposition-Notification-To no MDN is asked for, so the answer holds no
		// multipart/report and the transaction ends at status 2.
		String answer = post("/as2", as2Headers("PARTNER", "ME", "<m2@partner>"), message);
		assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
		assertFalse(answer.contains("multipart/report"));
		assertEquals(2, db.getTransactionFromMsgId("m2@partner", "R").getStatus());

		// Receipt-Delivery-Option makes the MDN asynchronous: the answer is a plain ack, the
		// transaction waits at status 11 with the URL's host as server, and the MDN is left as a
		// properties file under out_mdn for the send side.
		answer = post("/as2", as2Headers("PARTNER", "ME", "<m3@partner>") + "Disposition-Notification-To: x@partner\r\n"
				+ "Disposition-Notification-Options: " + DNO + "\r\nReceipt-Delivery-Option: http://127.0.0.1:1/as2\r\n", message);
		assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
		assertFalse(answer.contains("multipart/report"));
		final Transaction t = db.getTransactionFromMsgId("m3@partner", "R");
		assertEquals(11, t.getStatus());
		assertEquals("127.0.0.1", t.getServer());
		final Properties mdnFile = load(dir.resolve("interface").resolve("out_mdn").resolve("m3@partner"));
		assertEquals("processed", mdnFile.getProperty("DISPTYPE"));
		assertEquals(t.getMic(), mdnFile.getProperty("MIC"));
	}

	/** jobs 3 and 7: an unknown sender gets an error MDN, the message goes to the orphans, the operator gets a mail; released, the re-parse saves it */
	@Test
	void unknownPartnerIsOrphanedUntilReparsed() throws Exception {
		// STRANGER has no partner, so decoding cannot pick keys, yet the server still answers 200
		// with an error disposition.
		final String answer = post("/as2", as2Headers("STRANGER", "ME", "<m4@stranger>") + "Disposition-Notification-To: x@stranger\r\n",
				envelope(serialize(signedCompressedPayload(partnerKeys, partnerCert)), ourCert));
		assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
		assertTrue(answer.contains("Disposition: automatic-action/MDN-sent-automatically; processed/error"), answer);
		Transaction t = db.getTransactionFromMsgId("m4@stranger", "R");
		assertEquals(1, t.getError());
		// Without a partner the transaction has no PID; the message is kept under an orphan path
		// with its .iotrace beside it, which a later re-parse reads.
		assertNull(t.getPid());
		assertTrue(t.getName().contains("orphan"));
		assertTrue(Files.exists(Paths.get(t.getName() + ".iotrace")));
		// Waits up to 5 s for one mail; its subject names the failed transaction by database id.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertTrue(Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> {
			try {
				return m.getSubject().contains("error in transaction '" + db.getTransactionFromMsgId("m4@stranger", "R").getId() + "'");
			} catch (Exception e) {
				return false;
			}
		}));

		final String orphan = t.getName();
		db.addPartner(partner("P2", "STRANGER", 0));
		// Releasing with the current version starts the re-parse, which now finds partner P2 for
		// STRANGER.
		db.releaseTransaction("test", String.valueOf(t.getId()), true, t.getVersion());
		// the re-parser writes the transaction before it removes the orphan files
		for (int i = 0; i < 100 && (t.getPid() == null || Files.exists(Paths.get(orphan + ".iotrace"))); i++) {
			Thread.sleep(100);
			t = db.getTransactionFromMsgId("m4@stranger", "R");
		}
		assertEquals("P2", t.getPid());
		assertEquals(0, t.getError(), t.getDescr());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(Paths.get(t.getName())));
		assertFalse(Files.exists(Paths.get(orphan + ".iotrace")));
		// the re-parse has closed the trace it read
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertTrue(fds.noneMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(orphan + ".iotrace");
				} catch (Exception e) {
					return false;
				}
			}));
		}
	}

	/** a verified fetch request whose port is no number is refused, and its connection closed */
	@Test
	void fetchRequestWithBadPortIsRefused() throws Exception {
		final Partner p = partner("FET", "FETCHER", 0);
		p.setRetryPattern("-");
		db.addPartner(p);
		// "80a" cannot be parsed as a port, so the server answers 400 instead of fetching.
		final String answer = post("/as2", as2Headers("FETCHER", "ME", "<f1@fetcher>") + "E-I-Extension-Fetch: 1\r\n"
				+ "E-I-Extension-Fetch-Port: 80a\r\n", "Content-Type: text/plain\r\n\r\nfetch".getBytes(StandardCharsets.US_ASCII));
		assertTrue(answer.startsWith("HTTP/1.1 400 "), answer);
	}

	/** job 4: the same Message-ID again is a duplicate: not saved again, MDN with a warning */
	@Test
	void duplicateMessageId() throws Exception {
		final byte[] message = envelope(serialize(signedCompressedPayload(partnerKeys, partnerCert)), ourCert);
		// In Java the Message-ID reads <m5\new@partner>; the lookups use m5new@partner, so the
		// stored id has the backslash removed.
		final String headers = as2Headers("PARTNER", "ME", "<m5\\new@partner>") + "Disposition-Notification-To: x@partner\r\n";
		assertTrue(post("/as2", headers, message).contains("Disposition: automatic-action/MDN-sent-automatically; processed\r\n"));
		final String name = db.getTransactionFromMsgId("m5new@partner", "R").getName();

		// Same headers and bytes again: the transaction keeps its saved file name, so the payload
		// is not stored twice, and the MDN carries a duplicate-document warning.
		final String answer = post("/as2", headers, message);
		assertTrue(answer.contains("processed/warning: duplicate-document"), answer);
		final Transaction t = db.getTransactionFromMsgId("m5new@partner", "R");
		assertEquals(name, t.getName());
		assertEquals("LOCAL: duplicate message, Message-ID: m5new@partner", t.getDescr());
	}

	/** job 5: an async MDN for a sent transaction completes it and checks its MIC */
	@Test
	void asyncMdnUpdatesSentTransaction() throws Exception {
		// Both sent transactions expect the same MIC; the first MDN returns it, the second returns
		// another value, giving status 3 with error 0 and status 3 with error 1.
		writeSentTransaction("s1@eas2", "bWljMQ==");
		writeSentTransaction("s2@eas2", "bWljMQ==");

		assertTrue(post("/as2", as2Headers("PARTNER", "ME", "<mdn1@partner>"), mdn("<s1@eas2>", "bWljMQ==")).startsWith("HTTP/1.1 200 "));
		Transaction t = db.getTransactionFromMsgId("s1@eas2", "S");
		assertEquals(3, t.getStatus());
		assertEquals(0, t.getError(), t.getDescr());

		post("/as2", as2Headers("PARTNER", "ME", "<mdn2@partner>"), mdn("<s2@eas2>", "b3RoZXI="));
		t = db.getTransactionFromMsgId("s2@eas2", "S");
		assertEquals(3, t.getStatus());
		assertEquals(1, t.getError());
		assertEquals("LOCAL: MIC MISMATCH DETECTED", t.getDescr());
	}

	/** job 6: a GET gets the ack; an HTTP upload of a pure-HTTP partner is saved */
	@Test
	void getProbeAndHttpUpload() throws Exception {
		// A GET with an empty body is answered with the ack like a probe.
		assertTrue(send("GET /as2 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 200 "));

		// /upload/in lies under the configured /upload base; the entity carries no AS2-Version
		// header and is stored for the pure-HTTP partner UPL.
		final String answer = post("/upload/in", "AS2-From: UPLOADER\r\nAS2-To: ME\r\n",
				"Content-Type: text/plain\r\nContent-Disposition: attachment; filename=\"up.txt\"\r\n\r\nhello upload".getBytes(StandardCharsets.US_ASCII));
		assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
		final Transaction t = db.getTransaction("PID = 'UPL'");
		assertEquals(1, t.getPureHttp());
		assertEquals(0, t.getError(), t.getDescr());
		assertEquals("hello upload", Files.readString(Paths.get(t.getName())));
	}

	private static Partner partner(String pid, String hisid, int pureHttp) {
		final Partner p = new Partner();
		p.setPid(pid);
		p.setMyid("ME");
		p.setHisid(hisid);
		p.setEnabled(1);
		p.setAutoack(1);
		p.setPurehttp(pureHttp);
		// Each partner decrypts with our key "us" and verifies with "partner"; the partner id is
		// set on both certificates after List.of builds them.
		p.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("partner", false)));
		p.getPartnerCerts().forEach(pc -> pc.setPartnerId(pid));
		return p;
	}

	/**
	 * Writes a sent transaction at status 2 with its MIC and sha-256 as MIC algorithm, the state
	 * an incoming async MDN completes.
	 */
	private static void writeSentTransaction(String msgid, String mic) {
		final Transaction t = new Transaction();
		t.setDir("S");
		t.setPid("P1");
		t.setMyid("ME");
		t.setHisid("PARTNER");
		t.setMsgid(msgid);
		t.setDocid(msgid);
		t.setOrgDocid(msgid);
		t.setMic(mic);
		t.setMicalg("sha-256");
		t.setStatus(2);
		t.setInprocess(1);
		t.setDirectTransfer(1);
		db.writeTransaction(t);
	}

	/** an unsigned MDN (multipart/report) for the Message-ID */
	private static byte[] mdn(String origMsgid, String mic) {
		final Partner p = new Partner();
		p.setMyid("ME");
		p.setHisid("PARTNER");
		final Enveloper e = new Enveloper(Optional.empty());
		e.setPartner(p);
		e.setOrigMsgid(origMsgid);
		return e.createMDN(new ErrorState(), mic, "sha-256", true);
	}

	/**
	 * Every line ends with CRLF so further header lines can be appended directly.
	 */
	private static String as2Headers(String from, String to, String msgid) {
		return "AS2-Version: 1.2\r\nAS2-From: " + from + "\r\nAS2-To: " + to + "\r\nMessage-ID: " + msgid + "\r\n";
	}

	/** posts the MIME entity, its header lines as HTTP header lines after the given ones; returns the answer */
	private static String post(String uri, String headers, byte[] entity) throws Exception {
		// Scans for the first CRLF CRLF; the entity must contain one, otherwise the scan runs past
		// the array and throws.
		int split = 0;
		while (!(entity[split] == '\r' && entity[split + 1] == '\n' && entity[split + 2] == '\r' && entity[split + 3] == '\n')) {
			split++;
		}
		final byte[] body = Arrays.copyOfRange(entity, split + 4, entity.length);
		// The entity's header lines up to and including the last CRLF become HTTP headers.
		// Example: "Content-Type: text/plain\r\n\r\nfetch" gives split 24, a 26-byte header part
		// and body "fetch" with Content-Length 5.
		return send("POST " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + new String(entity, 0, split + 2, StandardCharsets.ISO_8859_1)
				+ "Content-Length: " + body.length + "\r\n\r\n", body);
	}

	private static String send(String head, byte[] body) throws Exception {
		// The port is read after TestServer.start has set it; readAllBytes returns only when the
		// server closes the connection, and the 30 s timeout bounds each read.
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(PropertyReader.getConnHttpPort()))) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().write(body);
			s.getOutputStream().flush();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** the metadata of the archived document of the Message-ID, with its id */
	private static Properties archived(String msgid) throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("archive"))) {
			// The cast turns the filtered stream into an Iterable so the for-each loop can return
			// early; the id is the file name without ".properties".
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
				final Properties p = load(f);
				if (msgid.equals(p.getProperty("messageId"))) {
					p.setProperty("id", f.getFileName().toString().replace(".properties", ""));
					return p;
				}
			}
		}
		// Failing here rather than returning null makes the test report which Message-ID was not
		// found.
		throw new AssertionError("not archived: " + msgid);
	}

	private static Properties load(Path file) throws Exception {
		final Properties p = new Properties();
		// Files.newBufferedReader decodes as UTF-8.
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		}
		return p;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return so the servers can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
