package de.ei.eas2.prog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigServer;
import de.ei.eas2.db.Database;
import de.ei.eas2.mime.SmtpReceiver;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.RestServiceApplication;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.ServerConnectionHttps;
import de.ei.eas2.tcpip.SslTrustManager;
import de.ei.eas2.threads.receiver.Receiver;
import de.ei.eas2.threads.sender.Sender;
import de.ei.eas2.threads.receiver.MessageReParser;
import de.ei.eas2.threads.receiver.Receiver;

/**
 * The EAS2 server: loads the settings, opens the database and runs until it is stopped.
 */
public class eas2s {

	private static final Logger logger = LoggerFactory.getLogger(eas2s.class);

	/**
	 * main waits on this latch; the accept threads are daemons, so without the wait they would not
	 * keep the JVM alive.
	 */
	private static final CountDownLatch stopped = new CountDownLatch(1);

	private static final LicenseManager licenseManager = new LicenseManager();

	/** the trust of the server's TLS connections */
	private static SslTrustManager sslTrustManager;

	public static void main(String[] args) throws Exception {
		start();
		stopped.await();
	}

	/** starts the server's parts and returns */
	public static void start() throws Exception {
		logger.info("EAS2 server starting, database {}", PropertyReader.getDbUrl());
		// addProvider appends at the lowest priority, so BouncyCastle is used where it is asked
		// for by name or where no earlier provider offers the algorithm.
		Security.addProvider(new BouncyCastleProvider());
		new Database();
		logger.info("database schema version {}", Database.getSchemaVersion());
		// Has to exist before the HTTPS listeners are opened, which take it, and before
		// refreshSSLTrustInfo can be called.
		sslTrustManager = new SslTrustManager();
		RestServiceApplication.start();
		// Backlog 50, bound to connection.config.host; each config connection gets a thread of its
		// own, so the accept loop never waits for a client.
		listen("CONFIG", new ServerSocket(Integer.parseInt(PropertyReader.getConnConfigPort()), 50,
				InetAddress.getByName(PropertyReader.getConnConfigHost())), s -> new Thread(() -> ConfigServer.serve(s)).start());
		// Up to four HTTPS listeners, named HTTPS, HTTPS.2, HTTPS.3 and HTTPS.4; a number for
		// which open returns null gets no listener.
		for (int n = 1; n <= 4; n++) {
			final ServerSocket https = ServerConnectionHttps.open(n, sslTrustManager);
			if (https != null) {
				listen("HTTPS" + (n == 1 ? "" : "." + n), https, eas2s::receive);
			}
		}
		new Sender().start();
		if (PropertyReader.isSmtpConfigured()) {
			SmtpReceiver.start();
		}
		final String httpBindIp = PropertyReader.getConnHttpBindIp();
		listen("HTTP", new ServerSocket(Integer.parseInt(PropertyReader.getConnHttpPort()), 50,
				httpBindIp == null || httpBindIp.isEmpty() ? null : InetAddress.getByName(httpBindIp)), eas2s::receive);
		final Thread reparser = new Thread(eas2s::reparseOrphans, "REPARSE");
		// A daemon, so this thread does not keep the JVM alive.
		reparser.setDaemon(true);
		reparser.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> logger.info("EAS2 server stopped")));
		logger.info("EAS2 server started");
	}

	/** accepts connections in a thread of its own and hands each one on */
	private static void listen(String name, ServerSocket server, Consumer<Socket> handler) {
		final Thread listener = new Thread(() -> {
			// The handler runs on this thread, so the next accept waits until it returns; an
			// accept failure is logged and the loop goes on until the socket is closed.
			while (!server.isClosed()) {
				try {
					handler.accept(server.accept());
				} catch (IOException e) {
					logger.warn("{} listener: {}", name, e.getMessage());
				}
			}
		}, name);
		listener.setDaemon(true);
		listener.start();
		logger.info("{} listening on {}", name, server.getLocalSocketAddress());
	}

	/** hands an AS2 connection to a new receiver, or closes it at the receive thread limit */
	private static void receive(Socket s) {
		try {
			// The IOHandler is built before the limit check, so a refused connection is closed
			// through it and its output is flushed.
			final IOHandler h = new IOHandler(s);
			if (Receiver.isMaxActiveReached()) {
				logger.warn("AS2 receive thread limit reached, connection from {} refused", s.getInetAddress());
				h.close();
			} else {
				new Receiver(h).start();
			}
		} catch (IOException | RuntimeException e) {
			logger.error("AS2 connection from {} not taken: {}", s.getInetAddress(), e.toString());
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Re-parses, at the database watcher's scan interval, the orphaned messages released for a
	 * re-parse, one after the other.
	 */
	private static void reparseOrphans() {
		while (true) {
			try {
				// Sleeps first, so the first scan comes one interval after start; the setting is
				// in milliseconds, as Thread.sleep takes it.
				Thread.sleep(Long.parseLong(PropertyReader.getDbWatcherScanInterval()));
				final Database db = new Database();
				final List<Transaction> orphans = new ArrayList<>();
				// All orphans are collected and the iterator is closed before the first re-parse
				// starts.
				try (Database.TransactionIterator it = db.getOrphanTransactionsForReparse(
						db.createOrGetServer(licenseManager.getMyIPAddress(), licenseManager.getMyPortNoHttp()).getId())) {
					for (Transaction t = it.next(); t != null; t = it.next()) {
						orphans.add(t);
					}
				}
				// One re-parse at a time: join waits for each thread before the next one starts.
				for (Transaction t : orphans) {
					final MessageReParser reparser = new MessageReParser(t);
					reparser.start();
					reparser.join();
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				logger.error("re-parse of orphaned messages: {}", e.toString());
			}
		}
	}

	public static LicenseManager getLicenseManager() {
		return licenseManager;
	}

	/** The partner of the Connect edition's licence; none without a licence. */
	public static String getPartnerCcPid() {
		return null;
	}

	/** reads the AS2 certificates again into the trust of the server's TLS connections */
	public static void refreshSSLTrustInfo() throws KeyStoreException, NoSuchAlgorithmException {
		sslTrustManager.refreshTrustInfo();
	}

	public static String getProcessId() {
		return Long.toString(ProcessHandle.current().pid());
	}

	/** The Connect edition is selected by a licence only, and no licence is present. */
	public static boolean isConnectVersion() {
		return false;
	}

	/** The cluster edition is selected by a licence only, and no licence is present. */
	public static boolean isClusterEdition() {
		return false;
	}
}
