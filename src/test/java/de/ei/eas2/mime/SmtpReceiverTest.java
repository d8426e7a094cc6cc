/*
 * Sends AS2 and MDN mails over SMTP to the running server's listener and checks the transactions
 * and files the server records. Setup runs once for the class. It starts an archive server and a
 * GreenMail operator mailbox on free ports, and starts the server with its interface, trace and
 * mail settings under a temporary directory. It then stores our key, the partner's certificate and
 * partner SM1 with SMTP enabled. Each test mails an entity built from the partner's signed,
 * compressed payload encrypted to our certificate, then reads the transaction back by message ID
 * and direction. The database, the interface directories and the operator mailbox are shared
 * across tests.
 */
package de.ei.eas2.mime;

import static de.ei.eas2.TestServer.as2Cert;
import static de.ei.eas2.TestServer.certificate;
import static de.ei.eas2.TestServer.keyPair;
import static de.ei.eas2.TestServer.keyStore;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.PAYLOAD;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.envelope;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.partnerCert;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.serialize;
import static de.ei.eas2.threads.receiver.MimeDecoderTest.signedCompressedPayload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.TestServer;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.Sender;
import de.ei.jacars.server.ArchiveServer;

/**
 * AS2 mails and MDN mails sent with javax.mail to the running server's SMTP listener.
 */
class SmtpReceiverTest {

	/**
	 * Our AS2 address: the To of every mail and the own ID of SM1 and SM2.
	 */
	private static final String ME = "as2@eas2.test";
	/**
	 * Mails sent From this address are matched to SM1.
	 */
	private static final String PARTNER = "partner@mail.test";

	/**
	 * Static, so one directory serves the whole class and the files the server writes stay
	 * readable by every test.
	 */
	@TempDir
	static Path dir;

	private static ArchiveServer archive;
	private static GreenMail operatorMail;
	private static Database db;
	private static KeyPair partnerKeys;
	private static X509Certificate ourCert;
	private static X509Certificate partnerCert;

	@BeforeAll
	static void start() throws Exception {
		// Both ports are reserved before anything binds them, so the archive, GreenMail and the
		// server settings all agree.
		final int archivePort = freePort();
		final int mailPort = freePort();
		archive = new ArchiveServer(archivePort, dir.resolve("archive"), "eas2", "eas2");
		operatorMail = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		operatorMail.start();
		// Interface and trace directories lie under the temp directory, and operator mail goes to
		// GreenMail on mailPort.
		TestServer.start("interface.root.primary=" + dir.resolve("interface"), "iotrace.directory=" + dir.resolve("iotrace"),
				"jacars.port=" + archivePort, "mail.host=127.0.0.1", "mail.port=" + mailPort, "mail.operator.transactionCentric=1",
				"interface.dirwatcher.interval.scan=200");
		final KeyPair ourKeys = keyPair();
		ourCert = certificate(ourKeys, "CN=us");
		partnerKeys = keyPair();
		partnerCert = certificate(partnerKeys, "CN=partner");
		db = new Database();
		// Our keystore holds the private key; the partner's keystore holds only its certificate.
		db.addAs2Cert(as2Cert("us", keyStore("us", ourKeys, ourCert)));
		db.addAs2Cert(as2Cert("partner", keyStore("partner", null, partnerCert)));
		final Partner p = new Partner();
		p.setPid("SM1");
		p.setMyid(ME);
		p.setHisid(PARTNER);
		p.setEnabled(1);
		p.setSmtp(1);
		p.setReceiptMode(1);
		p.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("partner", false)));
		// Sets SM1 on each certificate link so the links are stored under that partner.
		p.getPartnerCerts().forEach(pc -> pc.setPartnerId("SM1"));
		db.addPartner(p);
	}

	@AfterAll
	static void stop() {
		archive.stop();
		operatorMail.stop();
	}

	/** job 1: a signed and encrypted mail is saved with its .res file in the interface's in directory, no receipt asked */
	@Test
	void signedEncryptedMailIsSaved() throws Exception {
		mail(PARTNER, "Message-ID: <mail1@partner>\r\n", as2Entity());
		// Direction R selects the received transaction; mail returns only after the server
		// accepted the mail, so the record is read right away.
		final Transaction t = db.getTransactionFromMsgId("mail1@partner", "R");
		assertEquals(1, t.getSmtp());
		assertEquals("SM1", t.getPid());
		assertEquals(0, t.getError(), t.getDescr());
		assertEquals(1, t.getDone());
		// The payload file sits directly in the in directory and holds exactly the decrypted,
		// verified payload.
		assertEquals(dir.resolve("interface").resolve("in"), Paths.get(t.getName()).getParent());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(Paths.get(t.getName())));
		assertTrue(Files.readString(Paths.get(t.getName() + ".res")).contains("FILENAME      [order.edi]"));
		// No receipt was asked for, so out_mdn has no file named after the message ID.
		assertFalse(Files.exists(dir.resolve("interface").resolve("out_mdn").resolve("mail1@partner")));
	}

	/** job 2: a mail of an unknown sender goes to the orphans as an erroneous transaction, the operator gets a mail */
	@Test
	void unknownPartnerIsOrphaned() throws Exception {
		// A receipt is asked for here, yet none is left in out_mdn, as the last check shows.
		mail("stranger@mail.test", "Message-ID: <mail2@stranger>\r\nDisposition-Notification-To: stranger@mail.test\r\n", as2Entity());
		final Transaction t = db.getTransactionFromMsgId("mail2@stranger", "R");
		assertNull(t.getPid());
		assertEquals(1, t.getError());
		assertTrue(t.getDescr().startsWith("LOCAL: partner not found in config database"), t.getDescr());
		assertTrue(t.getName().contains("orphan"), t.getName());
		// Operator mail arrives asynchronously; this waits up to five seconds for it.
		assertTrue(operatorMail.waitForIncomingEmail(5000, 1));
		assertTrue(operatorMail.getReceivedMessages()[0].getSubject().contains("error in transaction '" + t.getId() + "'"));
		assertFalse(Files.exists(dir.resolve("interface").resolve("out_mdn").resolve("mail2@stranger")));
	}

	/** a mail resent after its first receipt failed, here for a partner enabled for sending only, clears the error */
	@Test
	void resentMailClearsEarlierError() throws Exception {
		final Partner p = new Partner();
		p.setPid("SM2");
		p.setMyid(ME);
		p.setHisid("late@mail.test");
		p.setEnabled(2);
		p.setReceiptMode(2);
		p.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("partner", false)));
		p.getPartnerCerts().forEach(pc -> pc.setPartnerId("SM2"));
		db.addPartner(p);
		mail("late@mail.test", "Message-ID: <mail5@late>\r\n", as2Entity());
		Transaction t = db.getTransactionFromMsgId("mail5@late", "R");
		// The first delivery fails for this partner, leaving the transaction erroneous and not
		// done.
		assertEquals(1, t.getError());
		assertEquals(0, t.getDone());
		// its operator mail is not the one unknownPartnerIsOrphaned looks for
		assertTrue(operatorMail.waitForIncomingEmail(5000, 1));
		// Purging keeps this mail from being message 0 when unknownPartnerIsOrphaned reads the
		// mailbox.
		operatorMail.purgeEmailFromAllMailboxes();

		final Partner enabled = db.getPartner("SM2");
		// Switching to 1, the value SM1 uses, lets the resent mail with the same Message-ID be
		// taken.
		enabled.setEnabled(1);
		db.updPartner(enabled);
		mail("late@mail.test", "Message-ID: <mail5@late>\r\n", as2Entity());
		// The same message ID and direction read back the transaction, whose error is now cleared.
		t = db.getTransactionFromMsgId("mail5@late", "R");
		assertEquals(0, t.getError(), t.getDescr());
	}

	/** job 3: an MDN mail completes the sent transaction */
	@Test
	void mdnMailUpdatesSentTransaction() throws Exception {
		// Writes a sent transaction directly, as if our side had sent s1@eas2 and were awaiting
		// its MDN for 60.
		final Transaction s = new Transaction();
		s.setDir("S");
		s.setPid("SM1");
		s.setSmtp(1);
		s.setMyid(ME);
		s.setHisid(PARTNER);
		s.setMsgid("s1@eas2");
		s.setDocid("s1@eas2");
		s.setOrgDocid("s1@eas2");
		s.setStatus(2);
		s.setInprocess(1);
		s.setMdntimeout(60);
		db.writeTransaction(s);

		final Enveloper e = new Enveloper(Optional.empty());
		// The MDN built from this refers to s1@eas2, which the server matches to the sent
		// transaction by its message ID and direction S.
		e.setOrigMsgid("<s1@eas2>");
		mail(PARTNER, "Message-ID: <mdn1@partner>\r\n", e.createMDN(new ErrorState(), null, null, true));
		final Transaction t = db.getTransactionFromMsgId("s1@eas2", "S");
		assertEquals(3, t.getStatus());
		assertEquals(1, t.getDone());
		assertEquals(0, t.getError(), t.getDescr());
		assertEquals(0, t.getInprocess());
	}

	/**
	 * job 4: a receipt asked for leaves the async MDN file for the sender, which refuses it once for want of
	 * an SMTP licence; the file stays and the transaction waits for it
	 */
	@Test
	void askedReceiptLeavesMdnFile() throws Exception {
		// Collects Sender's log events so the refusal line can be counted.
		final ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(Sender.class)).addAppender(log);
		try {
			mail(PARTNER, "Message-ID: <mail4@partner>\r\nDisposition-Notification-To: " + PARTNER + "\r\n", as2Entity());
			final Transaction t = db.getTransactionFromMsgId("mail4@partner", "R");
			assertEquals(11, t.getStatus());
			assertEquals(0, t.getDone());
			final Path file = dir.resolve("interface").resolve("out_mdn").resolve("mail4@partner");
			final Properties mdn = new Properties();
			// The out_mdn file is read as a properties file named after the message ID.
			mdn.load(Files.newBufferedReader(file));
			assertEquals("processed", mdn.getProperty("DISPTYPE"));
			assertEquals("true", mdn.getProperty("SMTP"));
			assertEquals(ME, mdn.getProperty("AS2FROM"));
			assertEquals(PARTNER, mdn.getProperty("AS2TO"));

			final String refused = "async MDN for transaction " + t.getId() + " not sent, it stays pending: no SMTP license available";
			// Waits up to 20 seconds, polling every 100 ms, for a log line equal to the refusal
			// text.
			final long end = System.currentTimeMillis() + 20000;
			while (log.list.stream().noneMatch(e -> e.getFormattedMessage().equals(refused)) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			Thread.sleep(1000); // the sender's further passes
			// After the extra second, exactly one refusal shows that the sender does not log it
			// again on later passes.
			assertEquals(1, log.list.stream().filter(e -> e.getFormattedMessage().equals(refused)).count());
			// After the refusal the file stays and the status is still 11.
			assertTrue(Files.exists(file));
			assertEquals(11, db.getTransactionFromId(String.valueOf(t.getId())).getStatus());
		} finally {
			((Logger) LoggerFactory.getLogger(Sender.class)).detachAppender(log);
		}
	}

	/** the partner's payload, compressed, signed and encrypted for us */
	private static byte[] as2Entity() throws Exception {
		// serialize turns the signed, compressed part into bytes, which envelope then encrypts to
		// ourCert.
		return envelope(serialize(signedCompressedPayload(partnerKeys, partnerCert)), ourCert);
	}

	/** sends the MIME entity as a mail to us, with the header lines; returns once the server took it */
	private static void mail(String from, String headers, byte[] entity) throws Exception {
		final Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", PropertyReader.getConnSmtpPort());
		final Session session = Session.getInstance(props);
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The entity's own header lines follow directly on these mail headers, so each header
		// string must end in CRLF.
		raw.writeBytes(("From: " + from + "\r\nTo: " + ME + "\r\nSubject: AS2 mail\r\nMIME-Version: 1.0\r\n" + headers)
				.getBytes(StandardCharsets.US_ASCII));
		raw.writeBytes(entity);
		final MimeMessage m = new MimeMessage(session, new ByteArrayInputStream(raw.toByteArray()));
		try (Transport t = session.getTransport("smtp")) {
			t.connect();
			// Recipients come from the To header, so every mail goes to ME.
			t.sendMessage(m, m.getAllRecipients());
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is free when returned but no longer held.
			return s.getLocalPort();
		}
	}
}
