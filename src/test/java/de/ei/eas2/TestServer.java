package de.ei.eas2;

import java.net.ServerSocket;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.crypt.encoder.As2KeyStore;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;

/**
 * Starts the server program once for all tests that talk to it, on the test database. Its HTTPS
 * listener, with client authentication, is on connection.https.port of the test settings, else on
 * the HTTP port + 4; as it reads its settings and its key at the start, the first start's stay.
 */
public final class TestServer {

	/** the AS2 certificate, with its key, that the HTTPS listener shows; tests that connect put it into the emptied database */
	public static As2Cert httpsCert;
	/** where the server saves refused TLS certificates: SslTrustManager keeps the in_cert directory of the first start */
	public static Path inCertDir;

	/**
	 * The HTTPS lines are fixed at the first call and passed again on every later one, because the
	 * running server keeps the settings of its first start.
	 */
	private static String[] https;

	/** the port of SMTP receive, a free one chosen at the first start */
	private static int smtpPort;

	private TestServer() {
	}

	/** starts the server on an empty test database, or empties the database of the running server */
	public static synchronized void start(String... settings) throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed again so the server can bind
		// the same port.
		if (smtpPort == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				smtpPort = s.getLocalPort();
			}
		}
		if (https == null) {
			// Only the test settings are read here, so the HTTPS port follows their HTTP port:
			// 8080 gives 8084.
			PropertyReader.setAlternatePropertyStore(new PropertyStore(TestDatabase.SETTINGS));
			https = new String[] { "connection.https.port=" + (Integer.parseInt(PropertyReader.getConnHttpPort()) + 4),
					"connection.https.bindip=127.0.0.1", "connection.https.cert=test-https", "connection.https.clientauth=1" };
		}
		// The SMTP port goes first, then the HTTPS lines, then the caller's settings.
		TestDatabase.create(ArrayUtils.addAll(ArrayUtils.insert(0, https, "connection.smtp.port=" + smtpPort), settings));
		// The certificate must be in the database before eas2s.start, because the listener reads
		// its key at the start.
		if (httpsCert == null) {
			final KeyPair keys = keyPair();
			httpsCert = as2Cert("test-https", keyStore("test-https", keys, certificate(keys, "CN=127.0.0.1")));
			new Database().addAs2Cert(httpsCert);
			// Taken from the settings of the first start, which the server keeps.
			inCertDir = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), "in_cert");
			eas2s.start();
			// the listener holds its key now; the database is left empty as by the later starts
			new Database().delAllCerts();
		}
	}

	public static KeyPair keyPair() throws Exception {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** a self-signed certificate valid from yesterday to tomorrow */
	public static X509Certificate certificate(KeyPair keys, String dn) throws Exception {
		// The current time in milliseconds serves as serial number, so certificates made in
		// different milliseconds differ.
		final long now = System.currentTimeMillis();
		// 86400000 ms is one day, giving a validity of one day before and one day after now.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(dn),
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(dn), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** a keystore of the key and its certificate, or of the certificate alone when keys is null */
	public static byte[] keyStore(String alias, KeyPair keys, X509Certificate cert) throws Exception {
		final char[] pwd = As2KeyStore.KEYSTORE_PWD.toCharArray();
		final KeyStore ks = KeyStore.getInstance("JKS");
		// Loading from null gives an empty keystore.
		ks.load(null, pwd);
		if (keys != null) {
			// The key entry uses the keystore password too, so one password opens both.
			ks.setKeyEntry(alias, keys.getPrivate(), pwd, new Certificate[] { cert });
		} else {
			ks.setCertificateEntry(alias, cert);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd);
		return out.toByteArray();
	}

	/**
	 * The alias also serves as the certificate's name.
	 */
	public static As2Cert as2Cert(String alias, byte[] keyStore) {
		final As2Cert c = new As2Cert();
		c.setAlias(alias);
		c.setName(alias);
		c.setKeyStore(keyStore);
		return c;
	}
}
