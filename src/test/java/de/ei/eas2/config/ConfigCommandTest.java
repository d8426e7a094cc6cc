/*
 * Drives the running server's config listener the way the admin GUI does. Each test connects,
 * passes the password check, writes a tab-separated command and reads the replies in the order the
 * protocol sends them. The tests cover partner updates with audit log and optimistic locking,
 * connection tests against closed, plain and untrusted TLS ports, a dry-run receive with extra
 * files, the cipher and protocol listing, and refusal of a wrong password or unknown command.
 * startServer runs before each test, so the database of the one running server starts empty.
 */
package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Config commands sent to the running server's listener, as the admin GUI sends them.
 */
class ConfigCommandTest {

	private Database db;

	@BeforeEach
	void startServer() throws Exception {
		TestServer.start();
		db = new Database();
	}

	/** connects, sends the password and answers the server's reply to it */
	static IOHandler connect(String password) throws Exception {
		// Host and port come from the settings that TestServer installed, so the socket reaches
		// the listener of the running server.
		final IOHandler h = new IOHandler(new Socket(PropertyReader.getConnConfigHost(), Integer.parseInt(PropertyReader.getConnConfigPort())));
		h.writeString(password);
		// Any reply other than OK to the password fails the test here, before a command is sent.
		assertEquals("OK", h.readString());
		return h;
	}

	static IOHandler connect() throws Exception {
		return connect(PropertyReader.getConnConfigPwd());
	}

	@Test
	void updatePartner() throws Exception {
		final Partner p = new Partner();
		p.setPid("UP");
		p.setMyid("me");
		p.setHisid("up");
		db.addPartner(p);
		// The reloaded partner carries the current stored state; its dump is the one-line form the
		// update command sends.
		final Partner stored = db.getPartner("UP");
		stored.setDescr("edited in the GUI");
		try (IOHandler h = connect()) {
			// The second field is the user name, which the audit log must then show together with
			// the new description.
			h.writeString("PARTNER-UPDATE\tadmin (tester)\t" + stored.dumpObject());
			assertEquals("DONE", h.readString());
		}
		assertEquals("edited in the GUI", db.getPartner("UP").getDescr());
		final String log = AuditLog.getInstance().getAuditLog(Partner.class, "UP");
		assertTrue(log.contains("admin (tester)") && log.contains("edited in the GUI"), log);

		try (IOHandler h = connect()) {
			// The same dump is sent again, but the first update made its version stale, so the
			// server replies with an OptimisticLockingException.
			h.writeString("PARTNER-UPDATE\tadmin\t" + stored.dumpObject());
			assertTrue(h.readString().startsWith("OptimisticLockingException"));
		}
	}

	/**
	 * On success this returns the server's reply unchanged. On an error it builds a string from
	 * the reply's first tab field, the simple class name of the serialized exception that follows,
	 * and the next string. After CERTCHAIN FOLLOWS it reads a count and appends each certificate's
	 * subject, for example "ERROR ConnectException NO CERTS".
	 */
	static String testConnection(String server, int port, int ssl) throws Exception {
		final Partner p = new Partner();
		p.setPid("T");
		p.setServer(server);
		p.setPortno(port);
		p.setUri("/as2");
		// usessl 1 makes the server connect over TLS, 0 over plain TCP.
		p.setUsessl(ssl);
		try (IOHandler h = connect()) {
			h.writeString("PARTNER-TEST_CONNECTION\tadmin\t" + p.dumpObject());
			final String reply = h.readString();
			if (reply.startsWith("ERROR")) {
				String result = reply.split("\t")[0] + " " + h.readSerializedObject().getClass().getSimpleName() + " " + h.readString();
				if (result.endsWith("CERTCHAIN FOLLOWS")) {
					for (int n = Integer.parseInt(h.readString()); n > 0; n--) {
						result += " " + ((X509Certificate) h.readSerializedObject()).getSubjectX500Principal().getName();
					}
				}
				return result;
			}
			return reply;
		}
	}

	@Test
	void testConnection() throws Exception {
		// Binding port 0 and closing the socket leaves a port with no listener, so the server's
		// connection attempt is refused.
		final int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals("ERROR ConnectException NO CERTS", testConnection("127.0.0.1", closed, 0));
		// A plain connection to the server's own HTTP port answers OK followed by tab fields, the
		// third of them 127.0.0.1.
		assertTrue(testConnection("127.0.0.1", Integer.parseInt(PropertyReader.getConnHttpPort()), 0).matches("OK\t[^\t]+\t127.0.0.1\t.+"));

		// a TLS server whose certificate is among no trusted ones
		final X509CertPlus key = new X509CertPlus("tls", "SHA256WITHRSA", "CN=Untrusted", 2048, new Date(),
				new Date(System.currentTimeMillis() + 86400000L));
		// The key and its chain go into an in-memory PKCS12 store, whose key manager lets the
		// server socket below present CN=Untrusted.
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", key.getKey(), "pw".toCharArray(), key.getChain());
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random select the defaults; this side only presents its
		// certificate.
		tls.init(kmf.getKeyManagers(), null, null);
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					((SSLSocket) s).startHandshake();
				} catch (IOException expected) {
					// the client refuses the certificate
				}
			}).start();
			// The refused chain is sent back to the client, so the result ends with the
			// certificate's subject.
			assertTrue(testConnection("127.0.0.1", server.getLocalPort(), 1).endsWith("CERTCHAIN FOLLOWS CN=Untrusted"));
		}
	}

	@Test
	void dryRunReceive() throws Exception {
		final Partner p = new Partner();
		p.setPid("DRY");
		p.setMyid("me");
		p.setHisid("dry");
		p.setEnabled(3);
		// The anonymous Partner reports the primary file interface as used, and the .res file is
		// searched for under the primary root below.
		p.setInterfaceUsage(new Partner() {
			@Override
			public int getPrimaryInterfaceUsed() {
				return 1;
			}
		});
		db.addPartner(p);
		final Base64.Encoder b64 = Base64.getEncoder();
		try (IOHandler h = connect()) {
			// After the command come the pid, two Base64 fields, a true flag, the content type and
			// the ids dry and me, which match the partner's hisid and myid. Base64 keeps the
			// tab-separated line intact whatever the text contains.
			h.writeString(String.join("\t", "PARTNER-DRY_RUN", "DRY", b64.encodeToString("main.txt".getBytes()),
					b64.encodeToString("dry run".getBytes()), "true", "text/plain", "dry", "me"));
			// The main file is longer than the extras, so the size check below tells its length
			// apart from theirs.
			final byte[] main = "the main file, longer than the others".getBytes();
			// Each file is sent as its length in a string followed by its bytes, and the server
			// confirms each one with GOT FILE.
			h.writeString(String.valueOf(main.length));
			h.writeFile(main);
			assertEquals("GOT FILE", h.readString());
			// This is the count of extra files; each then follows as its Base64 name, content
			// type, length and bytes.
			h.writeString("2");
			for (String extra : List.of("one", "two")) {
				h.writeString(b64.encodeToString((extra + ".txt").getBytes()));
				h.writeString("text/plain");
				h.writeString(String.valueOf(extra.length()));
				h.writeFile(extra.getBytes());
				assertEquals("GOT FILE", h.readString());
			}
			assertEquals("DONE", h.readString());
			final Transaction t = db.getTransactions("PID = 'DRY'", 1).get(0);
			assertEquals(1, t.getDryrun());
			assertEquals(main.length, t.getSize());
			// The result file may lie anywhere under the primary root, so each .res file is read
			// and one must mention DRY_RUN.
			try (Stream<Path> files = Files.walk(Paths.get(PropertyReader.getPrimaryInterfaceRoot()))) {
				assertTrue(files.filter(f -> f.toString().endsWith(".res")).anyMatch(f -> read(f).contains("DRY_RUN")));
			}
		}
	}

	private static String read(Path f) {
		try {
			// ISO-8859-1 maps every byte to a character, so reading cannot fail on bytes that are
			// not valid text.
			return Files.readString(f, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void sslCiphersAndProtocols() throws Exception {
		final List<String> lines = new ArrayList<>();
		try (IOHandler h = connect()) {
			h.writeString("SSL-GET_CIPHERS_AND_PROTOCOLS");
			// The listing has two sections, each closed by @DONE@: ciphers first, then protocols.
			// Reading stops after the second marker.
			for (int done = 0; done < 2;) {
				final String line = h.readString();
				done += line.equals("@DONE@") ? 1 : 0;
				lines.add(line);
			}
		}
		// indexOf finds the first @DONE@, so the TLS 1.3 cipher must come before it and TLSv1.3
		// after it.
		assertTrue(lines.indexOf("TLS_AES_128_GCM_SHA256") < lines.indexOf("@DONE@"));
		assertTrue(lines.indexOf("TLSv1.3") > lines.indexOf("@DONE@"));
	}

	@Test
	void wrongPasswordAndUnknownCommandAreRefused() throws Exception {
		// This opens the socket by hand, because connect would assert OK for the password.
		try (IOHandler h = new IOHandler(new Socket(PropertyReader.getConnConfigHost(), Integer.parseInt(PropertyReader.getConnConfigPort())))) {
			h.writeString("wrong");
			assertTrue(h.readString().startsWith("ERROR"));
		}
		try (IOHandler h = connect()) {
			// An unknown command on an accepted connection is also answered with ERROR.
			h.writeString("NO-SUCH_COMMAND");
			assertTrue(h.readString().startsWith("ERROR"));
		}
	}
}
