package de.ei.eas2.threads.sender;

import static de.ei.eas2.TestServer.as2Cert;
import static de.ei.eas2.TestServer.certificate;
import static de.ei.eas2.TestServer.keyPair;
import static de.ei.eas2.TestServer.keyStore;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import de.ei.eas2.TestServer;
import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.ClientConnectionHttps;
import de.ei.eas2.tcpip.DiagnosticConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.transfer.AS2AckReceiver;

/**
 * The send side behind the licence check, through the running server: the encoder, the client
 * connections and the ack receiver against its HTTP and HTTPS listeners; the sender refuses the
 * async MDN that a received message asks for; TLS trust.
 */
class SendSideTest {
	private static final byte[] PAYLOAD = "UNA:+.? 'UNB+UNOC:3+ME+PEER'\r\nbinary \u0000\u00ff end".getBytes(StandardCharsets.ISO_8859_1);

	/** the server as we know it: our key to sign and for TLS, its certificate to encrypt and verify */
	private static Partner toPeer;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void setUp() throws Exception {
		TestServer.start("interface.dirwatcher.interval.scan=200");
		CertService.setGlobalDefaultCertAliasGetter(i -> null);
		Database db = new Database();
		db.addAs2Cert(TestServer.httpsCert);
		for (String name : new String[] { "us", "peer" }) {
			KeyPair keys = keyPair();
			X509Certificate cert = certificate(keys, "CN=" + name);
			db.addAs2Cert(as2Cert(name, keyStore(name, keys, cert)));
			db.addAs2Cert(as2Cert(name + "-cert", keyStore(name + "-cert", null, cert)));
		}
		eas2s.refreshSSLTrustInfo();
		toPeer = new Partner();
		toPeer.setPid("PEER");
		toPeer.setMyid("ME");
		toPeer.setHisid("PEER");
		toPeer.setServer("127.0.0.1");
		toPeer.setUri("/as2");
		toPeer.setSign(1);
		toPeer.setEncrypt(1);
		toPeer.setCompress(1);
		toPeer.setMicAlg("sha-256");
		toPeer.setMysslkey("us");
		toPeer.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("peer-cert", false)));
		// we as the server knows us: its key to decrypt and sign, our certificate to verify
		Partner atPeer = new Partner();
		atPeer.setPid("ME");
		atPeer.setMyid("PEER");
		atPeer.setHisid("ME");
		atPeer.setEnabled(1);
		atPeer.setAutoack(1);
		atPeer.setPartnerCerts(List.of(partnerCert("peer", true), partnerCert("us-cert", false)));
		atPeer.getPartnerCerts().forEach(pc -> pc.setPartnerId("ME"));
		db.addPartner(atPeer);
	}

	/** jobs 1 and 3: compressed, signed and encrypted, with a signed sync MDN, to the HTTP listener and to the HTTPS one with client authentication */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void encodedMessageIsReceivedAndSyncMdnChecked(boolean https) throws Exception {
		toPeer.setAckmode(1);
		Transaction t = send(https);
		assertEquals(0, t.getError(), t.getDescr());
		assertEquals(3, t.getStatus());
		assertEquals("MDN: processed", t.getDescr());
		assertTrue(new Database().getMdnMessage(t.getId()).contains("multipart/signed"));

		Transaction r = new Database().getTransactionFromMsgId(t.getMsgid(), "R");
		assertEquals(3, r.getStatus());
		assertEquals(t.getMic(), r.getMic());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(Paths.get(r.getName())));
	}

	/** job 2: the received message asks for an async MDN; the sender's transferer refuses it for want of a licence, the MDN stays pending */
	@Test
	void senderRefusesAsyncMdnWithoutLicence() throws Exception {
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(Sender.class)).addAppender(log);
		Path file = null;
		try {
			toPeer.setAckmode(2);
			Transaction t = send(false);
			file = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), MDNFile.DIR, t.getMsgid());
			assertEquals("data sent - waiting for asynchronous MDN", t.getDescr());
			Transaction r = new Database().getTransactionFromMsgId(t.getMsgid(), "R");
			String refused = "async MDN for transaction " + r.getId() + " not sent, it stays pending: no HTTP license available";
			long end = System.currentTimeMillis() + 20000;
			while (log.list.stream().noneMatch(e -> e.getFormattedMessage().equals(refused)) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().equals(refused)));
			assertTrue(Files.exists(file));
			assertEquals(11, new Database().getTransactionFromId(String.valueOf(r.getId())).getStatus());
		} finally {
			((Logger) LoggerFactory.getLogger(Sender.class)).detachAppender(log);
			if (file != null) {
				Files.deleteIfExists(file);
			}
		}
	}

	/** job 1: the HTTPS listener refuses a client certificate that is not among the AS2 certificates and saves it */
	@Test
	void refusedClientCertificateIsSavedToInCert() throws Exception {
		Path saved = TestServer.inCertDir.resolve("CN=stranger client.cer");
		Files.createDirectories(TestServer.inCertDir);
		Files.deleteIfExists(saved);
		KeyPair keys = keyPair();
		X509Certificate cert = certificate(keys, "CN=stranger client");
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(new KeyManager[] { new ClientKey(keys, cert) }, new TrustManager[] { new TrustAll() }, null);

		try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", Integer.parseInt(PropertyReader.getConnHttpsPort()))) {
			assertThrows(IOException.class, () -> {
				client.startHandshake();
				client.getInputStream().read();
			});
		}
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(saved));
		Files.delete(saved);
	}

	@Test
	void untrustedServerCertificateFailsAndChainIsKept() throws Exception {
		KeyPair keys = keyPair();
		X509Certificate cert = certificate(keys, "CN=stranger server");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		kmf.init(ks, "pw".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
			CompletableFuture.runAsync(() -> handshake(server));
			DiagnosticConnectionHttps conn = new DiagnosticConnectionHttps("127.0.0.1", server.getLocalPort());
			assertThrows(SSLHandshakeException.class, () -> conn.connect(null, null, new SslCipherManager(new Partner())));
			assertEquals(cert, conn.getServerCertificateChain()[0]);
		}
		Files.deleteIfExists(TestServer.inCertDir.resolve("CN=stranger server.cer"));
	}

	/** a connection closes its TLS socket when it is closed, and when its constructor fails after connecting, here on an unknown protocol */
	@Test
	void clientConnectionClosesItsSocket() throws Exception {
		char[] pwd = As2KeyStore.KEYSTORE_PWD.toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new ByteArrayInputStream(TestServer.httpsCert.getKeyStore()), pwd);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pwd);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		Partner unknownProtocol = new Partner();
		unknownProtocol.setSslProtocols("TLSv0.9");
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
			CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> closedByClient(server));
			new ClientConnectionHttps("127.0.0.1", server.getLocalPort(), null, null, new SslCipherManager(new Partner())).close();
			assertTrue(closed.get());

			closed = CompletableFuture.supplyAsync(() -> closedByClient(server));
			assertThrows(IllegalArgumentException.class,
					() -> new ClientConnectionHttps("127.0.0.1", server.getLocalPort(), null, null, new SslCipherManager(unknownProtocol)));
			assertTrue(closed.get());
		}
	}

	/** accepts one connection and tells whether the client closes it within 5 s */
	private static boolean closedByClient(SSLServerSocket server) {
		try (SSLSocket s = (SSLSocket) server.accept()) {
			s.setSoTimeout(5000);
			return s.getInputStream().read() == -1;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			// closed during the handshake
			return true;
		}
	}

	/** encodes a message for the server, posts it to its HTTP or HTTPS listener and reads the answer; the sent transaction */
	private Transaction send(boolean https) throws Exception {
		Transaction t = new Transaction();
		t.setAs2Name("order.edi");
		t.setContType("application/edifact");
		t.setDir("S");
		new Database().writeTransaction(t);
		SendPartner part = new SendPartner(toPeer);
		SendItem item = new SendItem(t, Files.write(tempDir.resolve("order.edi"), PAYLOAD));
		toPeer.setPortno(Integer.parseInt(https ? PropertyReader.getConnHttpsPort() : PropertyReader.getConnHttpPort()));

		MimeEncoder menc = new MimeEncoder(part, item);
		Socket sock = https ? new ClientConnectionHttps("127.0.0.1", toPeer.getPortno(), "us", null, new SslCipherManager(toPeer))
				: new ClientConnectionHttp("127.0.0.1", toPeer.getPortno());
		IOHandler h = new IOHandler(sock);
		h.writeFile(menc.getEncoded());
		new AS2AckReceiver(h, part, item).receiveAck();
		return t;
	}

	/** accepts one connection and tries its handshake */
	private static void handshake(SSLServerSocket server) {
		try (SSLSocket s = (SSLSocket) server.accept()) {
			s.startHandshake();
		} catch (Exception e) {
			// the client refuses
		}
	}

	/** sends its certificate whatever issuers the server names, as openssl s_client does */
	private static final class ClientKey implements X509KeyManager {
		private final KeyPair keys;
		private final X509Certificate cert;

		ClientKey(KeyPair keys, X509Certificate cert) {
			this.keys = keys;
			this.cert = cert;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return "k";
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return new X509Certificate[] { cert };
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return keys.getPrivate();
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}
	}

	private static final class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	private static PartnerCert partnerCert(String alias, boolean privateKey) {
		PartnerCert pc = new PartnerCert();
		pc.setKeyAlias(alias);
		pc.setPrivateKey(privateKey);
		pc.setToUseFrom(new Timestamp(System.currentTimeMillis() - 60000L));
		return pc;
	}
}
