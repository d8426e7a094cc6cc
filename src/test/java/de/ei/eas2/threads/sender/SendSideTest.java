package de.ei.eas2.threads.sender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.ClientConnectionHttps;
import de.ei.eas2.tcpip.DiagnosticConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.ServerConnectionHttps;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.tcpip.SslTrustManager;
import de.ei.eas2.threads.receiver.MimeDecoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.transfer.AS2AckReceiver;

/**
 * The send side behind the licence check: the sender refuses; the encoder, the client connections
 * and the ack receiver against a test peer made of the project's receive classes; TLS trust.
 */
class SendSideTest {
	private static final byte[] PAYLOAD = "UNA:+.? 'UNB+UNOC:3+ME+PEER'\r\nbinary \u0000\u00ff end".getBytes(StandardCharsets.ISO_8859_1);

	/** the peer as we know it: our key to sign, its certificate to encrypt and verify */
	private static Partner toPeer;
	/** we as the peer knows us: its key to decrypt and sign, our certificate to verify */
	private static Partner atPeer;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void setUp() throws Exception {
		TestServer.start("interface.dirwatcher.interval.scan=200");
		CertService.setGlobalDefaultCertAliasGetter(i -> null);
		Database db = new Database();
		for (String name : new String[] { "us", "peer" }) {
			KeyPair keys = keyPair();
			X509Certificate cert = certificate(keys, "CN=" + name);
			db.addAs2Cert(as2Cert(name, keyStore(name, keys, cert)));
			db.addAs2Cert(as2Cert(name + "-cert", keyStore(name + "-cert", null, cert)));
		}
		toPeer = new Partner();
		toPeer.setPid("PEER");
		toPeer.setMyid("ME");
		toPeer.setHisid("PEER");
		toPeer.setServer("127.0.0.1");
		toPeer.setUri("/as2");
		toPeer.setSign(1);
		toPeer.setEncrypt(1);
		toPeer.setCompress(1);
		toPeer.setAckmode(1);
		toPeer.setMicAlg("sha-256");
		toPeer.setMysslkey("us");
		toPeer.setPartnerCerts(List.of(partnerCert("us", true), partnerCert("peer-cert", false)));
		atPeer = new Partner();
		atPeer.setMyid("PEER");
		atPeer.setHisid("ME");
		atPeer.setPartnerCerts(List.of(partnerCert("peer", true), partnerCert("us-cert", false)));
	}

	@Test
	void senderRefusesAsyncMdnWithoutLicence() throws Exception {
		Transaction t = new Transaction();
		t.setDir("R");
		t.setStatus(11);
		t.setMsgid("42@peer");
		t.setMyid("ME");
		t.setHisid("PEER");
		t.setServer("127.0.0.1");
		t.setPortno(9);
		t.setUri("/as2");
		new Database().writeTransaction(t);
		Properties mdn = new Properties();
		mdn.setProperty("TRANSACTION_ID", String.valueOf(t.getId()));
		mdn.setProperty("MESSAGE_ID", "42@peer");
		mdn.setProperty("SMTP", "false");
		mdn.setProperty("DISPTYPE", "processed");
		Path file = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), MDNFile.DIR, "42@peer");
		Files.createDirectories(file.getParent());

		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(Sender.class)).addAppender(log);
		try {
			try (OutputStream out = Files.newOutputStream(file)) {
				mdn.store(out, null);
			}
			long end = System.currentTimeMillis() + 20000;
			while (log.list.stream().noneMatch(e -> e.getFormattedMessage().contains("no HTTP license available")) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("not sent, it stays pending: no HTTP license available")));
			assertTrue(Files.exists(file));
			assertEquals(11, new Database().getTransactionFromId(String.valueOf(t.getId())).getStatus());
		} finally {
			((Logger) LoggerFactory.getLogger(Sender.class)).detachAppender(log);
			Files.deleteIfExists(file);
		}
	}

	/** compressed, signed and encrypted message with a signed sync MDN, over HTTP and over HTTPS with client authentication */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void encodedMessageIsReadAndSyncMdnChecked(boolean https) throws Exception {
		ServerSocket server = https ? ServerConnectionHttps.open(0, "127.0.0.1", "peer", null, true, new SslTrustManager())
				: new ServerSocket(0);
		CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> peer(server));
		Transaction t = new Transaction();
		t.setAs2Name("order.edi");
		t.setContType("application/edifact");
		t.setDir("S");
		new Database().writeTransaction(t);
		Path file = Files.write(tempDir.resolve("order.edi"), PAYLOAD);
		toPeer.setPortno(server.getLocalPort());
		SendPartner part = new SendPartner(toPeer);
		SendItem item = new SendItem(t, file);

		MimeEncoder menc = new MimeEncoder(part, item);
		Socket sock = https ? new ClientConnectionHttps("127.0.0.1", server.getLocalPort(), "us", null, new SslCipherManager(toPeer))
				: new ClientConnectionHttp("127.0.0.1", server.getLocalPort());
		IOHandler h = new IOHandler(sock);
		h.writeFile(menc.getEncoded());
		new AS2AckReceiver(h, part, item).receiveAck();
		server.close();

		assertArrayEquals(PAYLOAD, received.get(10, TimeUnit.SECONDS));
		assertEquals(0, t.getError(), t.getDescr());
		assertEquals(3, t.getStatus());
		assertEquals("MDN: processed", t.getDescr());
		assertTrue(new Database().getMdnMessage(t.getId()).contains("multipart/signed"));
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
		Files.deleteIfExists(Paths.get(PropertyReader.getPrimaryInterfaceRoot(), "in_cert", "CN=stranger server.cer"));
	}

	@Test
	void refusedClientCertificateIsSavedToInCert() throws Exception {
		Path saved = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), "in_cert", "CN=stranger client.cer");
		Files.deleteIfExists(saved);
		KeyPair keys = keyPair();
		X509Certificate cert = certificate(keys, "CN=stranger client");
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(new KeyManager[] { new ClientKey(keys, cert) }, new TrustManager[] { new TrustAll() }, null);

		try (SSLServerSocket server = ServerConnectionHttps.open(0, "127.0.0.1", "peer", null, true, new SslTrustManager())) {
			CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> handshake(server));
			try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
				client.startHandshake();
				client.getInputStream().read();
			} catch (Exception expected) {
				// the server ends the handshake
			}
			assertFalse(accepted.get(10, TimeUnit.SECONDS));
		}
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(saved));
		Files.delete(saved);
	}

	/** the test peer: reads one AS2 message, answers a signed sync MDN, gives the payload */
	private static byte[] peer(ServerSocket server) {
		try (Socket s = server.accept(); IOHandler io = new IOHandler(s)) {
			DeEnveloper de = new DeEnveloper(io);
			MimeMessage msg = de.readMessage();
			DeEnveloper.MICSpec micRequest = DeEnveloper.getMicFromDNO(de.getHeaderValue("disposition-notification-options"));
			MimeDecoder decoder = new MimeDecoder(atPeer);
			decoder.setMicRequest(micRequest);
			decoder.decodeData(msg);
			Enveloper env = new Enveloper(Optional.empty());
			env.setPartner(atPeer);
			env.setOrigMsgid(de.getHeaderValue("message-id"));
			MimerForMdn mim = new MimerForMdn();
			mim.process(env.createMDN(decoder.getErrorState(), decoder.getMessageDigest(), DeEnveloper.getMicAlgFromSpec(micRequest), true));
			Signer signer = new Signer(atPeer);
			signer.process(mim.getMimeBodyPart());
			io.writeFile(env.getHttpHeaderForSignedMDN(signer.getRawProcessingResult()));
			io.writeFile(signer.getRawProcessingResult());
			return MimeHelper.convMime2BinParts(decoder.getResult()).get(0).getContent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** accepts one connection; true when its handshake succeeds */
	private static boolean handshake(ServerSocket server) {
		try (SSLSocket s = (SSLSocket) server.accept()) {
			s.startHandshake();
			s.getInputStream().read();
			return true;
		} catch (Exception e) {
			return false;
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

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair keys, String dn) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(dn),
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(dn), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	private static byte[] keyStore(String alias, KeyPair keys, X509Certificate cert) throws Exception {
		char[] pwd = As2KeyStore.KEYSTORE_PWD.toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, pwd);
		if (keys != null) {
			ks.setKeyEntry(alias, keys.getPrivate(), pwd, new Certificate[] { cert });
		} else {
			ks.setCertificateEntry(alias, cert);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd);
		return out.toByteArray();
	}

	private static As2Cert as2Cert(String alias, byte[] keyStore) {
		As2Cert c = new As2Cert();
		c.setAlias(alias);
		c.setName(alias);
		c.setKeyStore(keyStore);
		return c;
	}

	private static PartnerCert partnerCert(String alias, boolean privateKey) {
		PartnerCert pc = new PartnerCert();
		pc.setKeyAlias(alias);
		pc.setPrivateKey(privateKey);
		pc.setToUseFrom(new Timestamp(System.currentTimeMillis() - 60000L));
		return pc;
	}
}
