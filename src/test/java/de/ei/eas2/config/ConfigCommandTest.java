package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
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
		final IOHandler h = new IOHandler(new Socket(PropertyReader.getConnConfigHost(), Integer.parseInt(PropertyReader.getConnConfigPort())));
		h.writeString(password);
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
		final Partner stored = db.getPartner("UP");
		stored.setDescr("edited in the GUI");
		try (IOHandler h = connect()) {
			h.writeString("PARTNER-UPDATE\tadmin (tester)\t" + stored.dumpObject());
			assertEquals("DONE", h.readString());
		}
		assertEquals("edited in the GUI", db.getPartner("UP").getDescr());
		final String log = AuditLog.getInstance().getAuditLog(Partner.class, "UP");
		assertTrue(log.contains("admin (tester)") && log.contains("edited in the GUI"), log);

		try (IOHandler h = connect()) {
			h.writeString("PARTNER-UPDATE\tadmin\t" + stored.dumpObject());
			assertTrue(h.readString().startsWith("OptimisticLockingException"));
		}
	}

	/** reads an object as IOHandler.writeSerializedObject writes it: its length as a line, then the bytes */
	static Object readObject(IOHandler h) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(h.readFile(Integer.parseInt(h.readString()))))) {
			return in.readObject();
		}
	}

	static String testConnection(String server, int port) throws Exception {
		final Partner p = new Partner();
		p.setPid("T");
		p.setServer(server);
		p.setPortno(port);
		p.setUri("/as2");
		try (IOHandler h = connect()) {
			h.writeString("PARTNER-TEST_CONNECTION\tadmin\t" + p.dumpObject());
			final String reply = h.readString();
			if (reply.startsWith("ERROR")) {
				return reply.split("\t")[0] + " " + readObject(h).getClass().getSimpleName() + " " + h.readString();
			}
			return reply;
		}
	}

	@Test
	void testConnection() throws Exception {
		final int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals("ERROR ConnectException NO CERTS", testConnection("127.0.0.1", closed));
	}

	@Test
	void sslCiphersAndProtocols() throws Exception {
		final List<String> lines = new ArrayList<>();
		try (IOHandler h = connect()) {
			h.writeString("SSL-GET_CIPHERS_AND_PROTOCOLS");
			for (int done = 0; done < 2;) {
				final String line = h.readString();
				done += line.equals("@DONE@") ? 1 : 0;
				lines.add(line);
			}
		}
		assertTrue(lines.indexOf("TLS_AES_128_GCM_SHA256") < lines.indexOf("@DONE@"));
		assertTrue(lines.indexOf("TLSv1.3") > lines.indexOf("@DONE@"));
	}

	@Test
	void wrongPasswordAndUnknownCommandAreRefused() throws Exception {
		try (IOHandler h = new IOHandler(new Socket(PropertyReader.getConnConfigHost(), Integer.parseInt(PropertyReader.getConnConfigPort())))) {
			h.writeString("wrong");
			assertTrue(h.readString().startsWith("ERROR"));
		}
		try (IOHandler h = connect()) {
			h.writeString("NO-SUCH_COMMAND");
			assertTrue(h.readString().startsWith("ERROR"));
		}
	}
}
