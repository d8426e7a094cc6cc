package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used by SSL connections to authenticate the peer using the
 * peer's certificates.
 *
 * Note: the keystores are read when this object is created and will not be
 *       updated until the refreshTrustInfo method is called.
 *
 */
public final class SslTrustManager implements X509TrustManager {

  /** Interface directory	*/
  private static final String INTERFACE_ROOT = PropertyReader.getPrimaryInterfaceRoot();

  /**
   * Certificates of rejected peers are written here, one .cer file per certificate in the chain.
   */
  private static final Path IN_CERT_DIR = Paths.get(INTERFACE_ROOT, "in_cert");

  private static final Logger logger = LoggerFactory.getLogger(SslTrustManager.class);

  private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

  private X509TrustManager eas2TrustManager = null;
  private X509TrustManager defaultTrustManager = null;

  /**
   * The server certificate chain received when the SSL server is authenticated.
   * It can be read from the TrustManager for printing / troubleshooting.
   */
  private X509Certificate[] serverCertificateChain = null;

  public SslTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    refreshTrustInfo();
  }

  /**
   * Check if the client certificate is trusted.
   *
   * @param chain              The certificate chain presented by the peer to be trusted.
   * @param authType           The authentication type based on the client certificate.
   * @throws CertificateException If the certificate chain is not trusted by this TrustManager.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // A null chain skips logging but is still passed to the delegate trust managers.
    if (chain != null) {
      logCertificateDetails("AUTHENTICATING RECEIVED SSL CLIENT CERTIFICATE:", chain);
    }

    // Checks the eas2 keystores first, then the JVM default trust store.
    try {
      eas2TrustManager.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      // A certificate whose extended key usage forbids client authentication is rejected at once
      // and never retried against the default store.
      checkForMissingExtendedKeyUsage(e);
      checkAgainstDefaultTrustManager(chain, authType);
    }
    logger.info("SUCCESS! CLIENT AUTHENTICATED!");
  }

  /**
   * Matches on the exception message text. Any other message falls through so the next check can
   * run.
   */
  private static void checkForMissingExtendedKeyUsage(CertificateException e) throws CertificateException {
    if (e.getMessage() != null && e.getMessage().contains("Extended key usage")) {
      logger.warn("CLIENT CERTIFICATE DOES NOT ALLOW CLIENT AUTHENTICATION: {}", e.getMessage());
      throw e;
    }
  }

  private void checkAgainstDefaultTrustManager(X509Certificate[] chain, String authType) throws CertificateException {
    try {
      defaultTrustManager.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      checkForMissingExtendedKeyUsage(e);
      logger.error("THIS CLIENT IS NOT TRUSTED - ADD CERT TO KEYSTORE: {}", e.getMessage());
      // The chain is saved before the rethrow so an operator can import it into the keystore.
      saveCertificateChainToDisk(chain);
      throw e;
    }
  }

  /**
   * Check if the server certificate is trusted. It is checked against the eas2
   * keystores first and then against the default java trust store.
   *
   * @param chain              The certificate chain presented by the peer to be trusted.
   * @param authType           The authentication type based on the server certificate.
   * @throws CertificateException If the certificate chain is not trusted by this TrustManager.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Stored before the checks run, so the chain is still available after a failed handshake.
    this.serverCertificateChain = chain;
    if (chain != null) {
      logCertificateDetails("AUTHENTICATING RECEIVED SSL SERVER CERTIFICATE:", chain);
    }

    try {
      eas2TrustManager.checkServerTrusted(chain, authType);
    }
    catch (CertificateException e) {
      try {
        defaultTrustManager.checkServerTrusted(chain, authType);
      }
      catch (CertificateException e1) {
        logger.warn("THIS SERVER IS NOT TRUSTED - ADD CERT TO KEYSTORE");
        saveCertificateChainToDisk(chain);

        // The caller receives the exception from the eas2 check, not the one from the default
        // store.
        throw e;
      }
    }
    logger.info("SUCCESS! SERVER AUTHENTICATED!");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Only issuers from the default trust store are returned here.
    return defaultTrustManager.getAcceptedIssuers();
  }

  /**
   * Reloads the eas2 keystores from the database. Later checks on this same object use the new
   * data.
   */
  public void refreshTrustInfo() throws NoSuchAlgorithmException, KeyStoreException {
    this.defaultTrustManager = getDefaultTrustManager();
    this.eas2TrustManager = getTrustManager();
  }

  public X509Certificate[] getServerCertificateChain() {
    return serverCertificateChain;
  }

  private static void logCertificateDetails(String message, X509Certificate[] chain) {
    for (X509Certificate c : chain) {
      logger.info(message);
      logger.info("  serial : {}", c.getSerialNumber());
      logger.info("  subject: {}", c.getSubjectX500Principal());
      logger.info("  issuer : {}", c.getIssuerX500Principal());
    }
  }

  /**
   * Gets a Trust Manager that relies on the keystore of the eas2 System.
   */
  private X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    // Create the TrustManager using the configured algorithm and initialize it with the keyStore.
    String tmfAlgorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");
    // Falls back to SunX509 when the security property is unset.
    if (tmfAlgorithm == null)
      tmfAlgorithm = "SunX509";

    // Initialize with the merged eas2 keystores from the database
    Database database = new Database();
    KeyStore ks = keystoreOperations.mergeKeyStores(database.getAs2KeyStores());

    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
    tmf.init(ks);

    // Assumes the first manager from the factory is an X509TrustManager.
    return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  private X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null keystore initialises the factory with the JDK default trust store.
    trustManagerFactory.init((KeyStore) null);

    for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
      if (trustManager instanceof X509TrustManager x509TrustManager) {
        return x509TrustManager;
      }
    }
    // Reached only if the factory offers no X509TrustManager.
    return null;
  }

  /**
   * All errors are swallowed. A failure partway through leaves the certificates already written on
   * disk.
   */
  private static void saveCertificateChainToDisk(X509Certificate[] chain) {
    try {
      for (X509Certificate c : chain) {
        // The file name comes from the sanitised subject, so a later certificate with the same
        // subject overwrites the earlier file.
        try (OutputStream fos = Files.newOutputStream(IN_CERT_DIR.resolve(FileIO.sanitize(c.getSubjectX500Principal().toString()) + ".cer"))) {
          fos.write(c.getEncoded());
        }
      }
    } catch (Exception ignored) {
      // method is called from within an exception handler, no need to report again
    }
  }
}
