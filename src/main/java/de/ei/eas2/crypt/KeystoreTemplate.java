/*
 * Loads, builds, merges and exports Java key stores held as byte arrays, and rates certificate
 * validity against two warning periods configured in days. Most public entry points reject null
 * arguments first. They then call private helpers, which wrap checked key store and Bouncy Castle
 * exceptions in the unchecked inner KeyStoreOperationException. Stores are loaded, stored and
 * unlocked with the instance password unless a caller passes its own, and their entries become
 * X509CertPlus or Eas2Cert objects. The millisecond thresholds are fixed at construction and added
 * to the current time for each expiry check.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.common.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles a keystore and/or provides important static value objects
 * used by keystore related classes.
 */

public class KeystoreTemplate {
    private static final Logger logger = LoggerFactory.getLogger(KeystoreTemplate.class);
    /**
     * Formats the notBefore and notAfter dates into the text fields of each Eas2Cert.
     */
    private final DateFormat df;
    /**
     * Kept as the raw configured strings so they can be copied into each ValidityCheckResult.
     */
    private final String thresholdDays;
    private final String thresholdDays2;
    /**
     * Warning periods in milliseconds; -1 remains when parsing fails, which puts the check date 1
     * ms before now.
     */
    private long threshold = -1;
    private long threshold2 = -1;
    /**
     * Password the public constructor hands on for loading, storing and key recovery.
     */
    public static final String KEYSTORE_PWD = "<KEYSTORE_PASSWORD>";
    private final String password;
    /**
     * Milliseconds per day: 86400 * 1000 = 86,400,000, small enough for int; multiplying by a
     * parsed day count happens in long.
     */
    private final static long dayMillis = 86400 * 1000;

    /**
     * Builds a medium date-time format in the configured language and takes both warning periods
     * from PropertyReader.
     */
    public KeystoreTemplate() {
        this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                        new Locale(PropertyReader.getEas2Language())),
                PropertyReader.getCertValidThresholdDays(),
                PropertyReader.getCertValidThresholdDays2(), KEYSTORE_PWD);
    }

    /**
     * constructor - collect JKS related configuration properties.
     *
     * @param df                 date / time formatter
     * @param thresholdDays      string representation of days to warn 1st time
     * @param thresholdDays2     string representation of days to warn 2nd time
     * @param password keystore password
     */
    private KeystoreTemplate(final DateFormat df,
                             final String thresholdDays,
                             final String thresholdDays2,
                             final String password) {
        this.df = df;
        this.thresholdDays = thresholdDays;
        this.thresholdDays2 = thresholdDays2;
        this.password = password;
        // Both parses share one try. If the first value is not a number, neither threshold is set;
        // if only the second fails, threshold keeps its value while threshold2 stays -1. For "30"
        // the first becomes 30 * 86,400,000 = 2,592,000,000 ms.
        try {
            threshold = Long.parseLong(this.thresholdDays) * dayMillis;
            threshold2 = Long.parseLong(this.thresholdDays2) * dayMillis;
        } catch (NumberFormatException ignore) {}
    }

    /**
     * read keystore and return certificate of choice
     *
     * @param alias      certificate alias
     * @param keyStoreAsByteArray key store as byte array
     * @return certificate
     */
    public Eas2Cert readCertificate(final String alias, final byte[] keyStoreAsByteArray, final String type) {
        mandatoryGuard(alias, "Alias");
        mandatoryGuard(keyStoreAsByteArray, "KeyStoreAsByteArray");

        // The store is loaded with the instance password; an alias with no certificate gives null
        // instead of an exception.
        return getCertificate(alias, readKeystore(keyStoreAsByteArray, type, password));
    }

    /**
     * Shared loader: a null array gives null rather than an exception, and any load failure, such
     * as a wrong password or format, is rethrown as KeyStoreOperationException.
     */
    private KeyStore readKeystore(final byte[] bb, final String type, final String pwd) {
        if (bb==null) return null;
        InputStream infile = new ByteArrayInputStream(bb);
        try {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(infile, pwd.toCharArray());
            return ks;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new KeyStoreOperationException(e);
        }
    }

    /**
     * Read a JKS keystore from a byte array.
     *
     * @param keyStoreAsByteArray key store as byte array
     * @return key store object
     */
    public KeyStore readKeystore(final byte[] keyStoreAsByteArray) {
        // Always loads as JKS with the instance password.
        mandatoryGuard(keyStoreAsByteArray, "KeyStoreAsByteArray");
        return readKeystore(keyStoreAsByteArray, "JKS", password);
    }

    /**
     * Get a certificate from the keystore.
     *
     * @param alias    certificate alias
     * @param keystore JKS
     * @return certificate
     */
    private Eas2Cert getCertificate(final String alias, final KeyStore keystore) {
        mandatoryGuard(alias, "Alias");
        mandatoryGuard(keystore, "KeyStoreAsByteArray");

        // A missing alias yields null from the key store and therefore null here.
        X509Certificate cert = certificate(alias, keystore);
        if (cert == null) return null;

        return eas2Cert(alias, cert);
    }

    /**
     * convert {@link X509Certificate} into E2SDO2 representation {@link Eas2Cert}
     * @param alias alias
     * @param cert certificate
     * @return E2SDO2 certificate
     */
    public Eas2Cert eas2Cert(final String alias, final X509Certificate cert) {
        // Copies identity fields as strings and the dates both formatted and raw, then derives
        // three flags from two validity checks.
        Eas2Cert c = new Eas2Cert();

        c.setAlias(alias);
        c.setSubject(cert.getSubjectX500Principal().toString());
        c.setIssuer(cert.getIssuerX500Principal().toString());
        c.setSerial(cert.getSerialNumber().toString());
        c.setNotBefore(df.format(cert.getNotBefore()));
        c.setNotAfter(df.format(cert.getNotAfter()));
        c.setValidFrom(cert.getNotBefore());
        c.setValidTo(cert.getNotAfter());

        // Flags start false; checkValidity against the current time sets at most one of them.
        c.setExpired(false);
        c.setNotYetValid(false);
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            c.setExpired(true);
        } catch (CertificateNotYetValidException e1) {
            c.setNotYetValid(true);
        }

        // A second check at now plus threshold marks nearlyExpired; a certificate that has already
        // expired also fails this later date, so it is flagged nearly expired too. With a 30-day
        // threshold, a certificate ending in 10 days passes the first check and fails this one.
        try {
            Date checkDate = new Date(System.currentTimeMillis() + threshold);
            cert.checkValidity(checkDate);
        } catch (CertificateExpiredException e1) {
            c.setNearlyExpired(true);
        } catch (CertificateNotYetValidException ignore) {
        }

        return c;
    }

    /**
     * Read a certificate from a keystore.
     *
     * @param alias    certificate alias
     * @param keystore jks
     * @return certificate or <code>null</code>
     */
    private X509Certificate certificate(final String alias, final KeyStore keystore) {
        mandatoryGuard(alias, "Alias");
        mandatoryGuard(keystore, "KeyStoreAsByteArray");

        try {
            // The key store returns null for an unknown alias, and that null passes through the
            // cast.
            return (X509Certificate) keystore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new KeyStoreOperationException(e);
        }
    }

    /**
     * Create a key store from a given certificate.
     *
     * @param alias          certificate alias
     * @param cert   certificate as byte array
     * @return key store as byte array
     */
    public byte[] createKeyStore(final String alias, final byte[] cert, final String type, boolean isCertReply) {
        mandatoryGuard(alias, "Alias");
        mandatoryGuard(cert, "CertificateAsByteArray");

        // Failures from reading the certificate bytes are wrapped here; key store failures are
        // already wrapped by the helpers called inside.
        try {
            return doCreateKeyStore(alias, cert, type, isCertReply);
        } catch (IOException | PubKeyHandler.ReadPubKeyException e) {
            throw new KeyStoreOperationException(e);
        }
    }

    private byte[] doCreateKeyStore(final String alias, final byte[] cert, final String type, boolean isCertReply)
    throws IOException, PubKeyHandler.ReadPubKeyException {
        if (cert == null) return null;

        // The handler parses the certificate bytes and yields one X509CertPlus for the alias;
        // isCertReply is handed on to it.
        PubKeyHandler pkh = new PubKeyHandler(cert);
        pkh.readPubKey();
        X509CertPlus cp = pkh.getCertPlus(alias, isCertReply);
        pkh.close();

        // The result holds that single entry in a fresh, empty store of the given type, serialized
        // with the instance password.
        KeyStore keystore = newKeyStore(type);
        updateCertificate(cp, keystore);
        return keyStoreToByteArray(keystore);
    }

    public byte[] keyStoreToByteArray(final KeyStore keystore) {
        mandatoryGuard(keystore, "KeyStore");

        // The store is written under the instance password, and try-with-resources closes the
        // stream after the bytes are copied.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            keystore.store(os, password.toCharArray());
            os.flush();
            return os.toByteArray();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    public KeyStore newKeyStore(final String type) {
        try {
            KeyStore keystore = KeyStore.getInstance(type);
            // Loading from a null stream initializes an empty store, which KeyStore requires
            // before entries can be set or the store written.
            keystore.load(null, password.toCharArray());
            return keystore;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    public final KeyStore mergeKeyStores(Collection<byte[]> keyStoresAsByteArray) {
        // Every input is read as JKS with the instance password, and every alias, key or
        // certificate entry, is copied into one new JKS store, with key entries passing the key
        // pair check in updateCertificate. Null or empty arrays are skipped, but the collection
        // itself must not be null. Entries sharing an alias overwrite one another, and because the
        // stores pass through a set, the order and so the surviving entry is not fixed.
        KeyStore newKeyStore = newKeyStore("JKS");
        keyStoresAsByteArray.stream()
                .filter(bytes -> bytes != null && bytes.length > 0)
                .map(bytes -> readKeystore(bytes))
                .collect(Collectors.toSet()).forEach(ks ->
                            Collections.list(aliases(ks)).stream().forEach(
                                    alias -> updateCertificate(mapCertificate(ks, alias, password), newKeyStore)));

        return newKeyStore;
    }

    private Certificate[] certificates(KeyStore ks, String alias) {
        try {
            // Gives the chain for key entries; the key store returns null for a certificate-only
            // entry or an unknown alias.
            return ks.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    /**
     * Update certificate inside a key store.
     *
     * @param cp  certificate to store
     * @param keyStore existing key store
     */
    public void updateCertificate(final X509CertPlus cp, final KeyStore keyStore) {
        mandatoryGuard(keyStore, "KeyStore");

        try {
            // KeysDontMatchException from the key pair check is wrapped like the key store errors.
            doUpdateCertificate(cp, keyStore);
        } catch (UnrecoverableKeyException | KeyStoreException
                | NoSuchAlgorithmException | KeysDontMatchException e) {
            throw new KeyStoreOperationException(e);
        }
    }

    private void doUpdateCertificate(final X509CertPlus cp, final KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeysDontMatchException {
        // does the alias identify a private key?
        if (cp.isKeyCert()) {
            PrivateKey privkey = cp.getKey();
            if (privkey == null) {
                // in case the alias does not represent a freshly generated private key, we get one ..
                privkey = (PrivateKey) keyStore.getKey(cp.getAlias(), password.toCharArray());
            }
            // The public key comes from the first chain element, so the chain must be non-empty
            // with the end-entity certificate first. If checkKeyPair throws, setKeyEntry is never
            // reached and the store is left unchanged.
            KeyPair kp = new KeyPair(cp.getChain()[0].getPublicKey(), privkey);
            KeyPairTester kpt = new KeyPairTester((kp));
            kpt.checkKeyPair(); // check the key pair only if a private key is present
            // The key is protected with the instance password, the same one used above to recover
            // an existing key.
            keyStore.setKeyEntry(cp.getAlias(), privkey, password.toCharArray(), cp.getChain());
        } else {
            // Certificate-only entries skip the key pair check and store just the single
            // certificate.
            keyStore.setCertificateEntry(cp.getAlias(), cp.getCert());
        }
    }

    /**
     * Read all certificates from a given keystore.
     *
     * @param keystoreAsByteArray keystore as byte array
     * @return list of certificates or empty list
     */
    public Collection<X509CertPlus> readCertificates(final byte[] keystoreAsByteArray, final String type, final String pwd) {
        mandatoryGuard(keystoreAsByteArray, "KeystoreAsByteArray");

        // pwd is used both to load the store and to recover each private key, so a key entry
        // protected by another password fails the whole call.
        KeyStore keystore = readKeystore(keystoreAsByteArray, type, pwd);
        return Collections.list(aliases(keystore)).stream()
                .map(alias -> mapCertificate(keystore, alias, pwd))
                .collect(Collectors.toList());

    }

    private Enumeration<String> aliases(final KeyStore keystore) {
        try {
            return keystore.aliases();
        } catch (KeyStoreException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    /**
     * read certificate from key store
     *
     * @param keystore open key store
     * @param alias certificate alias
     * @return E2SDO2 certificate representation
     */
    public X509CertPlus readCertificate(final KeyStore keystore, final String alias) {
        mandatoryGuard(keystore, "Keystore");
        mandatoryGuard(alias, "Alias");
        // Uses the instance password for key recovery, unlike readCertificates, which takes one
        // from the caller.
        return mapCertificate(keystore, alias, password);
    }

    private X509CertPlus mapCertificate(final KeyStore keystore, final String alias, String pwd) {
        try {
            // Key entries become their chain plus the recovered private key; all other entries
            // become a single certificate. Any exception, including a failed cast, is wrapped.
            return keystore.isKeyEntry(alias) ? new X509CertPlus(alias, certificates(keystore, alias), (PrivateKey) keystore.getKey(alias, pwd.toCharArray())) : new X509CertPlus(alias, certificate(alias, keystore));
        } catch (Exception ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    /**
     * The single outcome that checkCertificateValidity reports for a certificate.
     */
    public enum ValidityStatus {
        valid, notYetValid, thresholdExceeded, thresholdExceeded2, expired
    }

    /**
     * Only checkCertificateValidity fills these fields; the thresholds are the configured day
     * strings, not milliseconds.
     */
    public static class ValidityCheckResult {
        ValidityStatus status;
        String firstThreshold;
        String secondThreshold;

        /**
         * valid and notYetValid count as non-critical; both threshold states and expired are
         * critical.
         */
        public boolean isStatusCritical() {
            return
                    status == ValidityStatus.thresholdExceeded
                            || status == ValidityStatus.thresholdExceeded2
                            || status == ValidityStatus.expired;
        }

        public ValidityStatus getStatus() {
            return status;
        }

        public String getFirstThreshold() {
            return firstThreshold;
        }

        public String getSecondThreshold() {
            return secondThreshold;
        }
    }

    public ValidityCheckResult checkCertificateValidity(final String alias, final KeyStore ks) {
        mandatoryGuard(ks, "Keystore");
        mandatoryGuard(alias, "Alias");

        X509Certificate cert = null;
        // A KeyStoreException is swallowed and, like an unknown alias, ends in a null return that
        // callers must handle.
        try {
            mandatoryGuard(ks, "KeyStore");
            mandatoryGuard(alias, "Alias");
            cert = (X509Certificate) ks.getCertificate(alias);
        } catch (KeyStoreException ignore) {
        }

        if (cert == null) {
            logger.error("certificate '{}' - could not load private key {} from keystore", alias, alias);
            return null;
        }

        // now check validity period
        ValidityStatus vs = ValidityStatus.valid;
        ValidityCheckResult vcr = new ValidityCheckResult();
        vcr.firstThreshold = thresholdDays;
        vcr.secondThreshold = thresholdDays2;
        String msg = "valid";
        // Three checks run in a fixed order, and each failure overwrites the status, so the last
        // failing check wins: first threshold, second threshold, then the current time. With 30
        // and 7 days, a certificate ending in 10 days fails only the first and gives
        // thresholdExceeded; one ending in 3 days fails both and gives thresholdExceeded2; one
        // already past fails all three and gives expired.
        Date checkDate = new Date(System.currentTimeMillis() + threshold);
        try {
            cert.checkValidity(checkDate);
        } catch (CertificateExpiredException e) {
            vs = ValidityStatus.thresholdExceeded;
            msg = "will be expired on " + checkDate;
        } catch (CertificateNotYetValidException ignore) {
        }

        // This state outranks the first only because it runs later. If the second period were the
        // longer one, any certificate failing the first check would also fail this one, so
        // thresholdExceeded would never be reported.
        checkDate = new Date(System.currentTimeMillis() + threshold2);
        try {
            cert.checkValidity(checkDate);
        } catch (CertificateExpiredException e) {
            vs = ValidityStatus.thresholdExceeded2;
            msg = "will be expired on " + checkDate;
        } catch (CertificateNotYetValidException ignore) {
        }

        // The current-time check runs last, so expired or notYetValid overrides either threshold
        // state.
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            vs = ValidityStatus.expired;
            msg = "expired";
        } catch (CertificateNotYetValidException e1) {
            vs = ValidityStatus.notYetValid;
            msg = "is not yet valid";
        }
        logger.debug("certificate '{}' {}", alias, msg);

        vcr.status = vs;
        return vcr;
    }

    /**
     * try to guess key store type.
     *
     * @param keystoreAsByteArray key store as byte array
     * @param pwd password
     * @return key store type
     */
    public final String tryGuessKeyStoreType(final byte[] keystoreAsByteArray, final String pwd) {
        mandatoryGuard(keystoreAsByteArray, "KeystoreAsByteArray");

        // JKS is tried first. A KeyStoreException, thrown when no provider offers the type, is
        // rethrown with no fallback, while any other failure, such as a format or password error
        // during load, retries as PKCS12. The returned type is what the loaded store reports.
        try (InputStream infile = new ByteArrayInputStream(keystoreAsByteArray)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(infile, pwd.toCharArray());
            return ks.getType();
        } catch (KeyStoreException ex) {
            throw new KeyStoreOperationException(ex);
        } catch (Exception e) {
            // A fresh stream is opened because the first attempt may have consumed the bytes.
            try (InputStream infile = new ByteArrayInputStream(keystoreAsByteArray)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(infile, pwd.toCharArray());
                return ks.getType();
            } catch (Exception ex) {
                throw new KeyStoreOperationException(ex);
            }
        }
    }

    /**
     * Export certificate with its private key and all other certificates from the chain in a JKS key store.
     *
     * @param keyStoreAsByteArray  key store
     * @param alias certificate alias
     * @param pwd   user password for the export
     * @return JKS key store as byte array
     */
    public byte[] exportPrivateKeyCertificate(final byte[] keyStoreAsByteArray, final String alias, final String pwd) {
        mandatoryGuard(keyStoreAsByteArray, "KeystoreAsByteArray");
        mandatoryGuard(alias, "Alias");

        try {
            return doExportPrivateKeyCertificate(keyStoreAsByteArray, alias, pwd);
        } catch (UnrecoverableKeyException | KeyStoreException
                | NoSuchAlgorithmException | CertificateException | IOException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    private byte[] doExportPrivateKeyCertificate(final byte[] keyStoreAsByteArray, String alias, String pwd)
            throws KeyStoreException, UnrecoverableKeyException,
               NoSuchAlgorithmException, CertificateException, IOException {
        // The source is read as JKS with the instance password.
        KeyStore ks = readKeystore(keyStoreAsByteArray);
        String newPassword = password; // keep our password unless one is given
        if (pwd != null) {
            newPassword = pwd ;
        }

        Certificate[] chain = ks.getCertificateChain(alias);
        // The key is recovered with the instance password and re-protected in the new store with
        // newPassword, which also protects the store itself.
        Key key = ks.getKey(alias, password.toCharArray());

        // The new JKS store holds just this one entry, so no other alias is exported.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, newPassword.toCharArray());
        keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        keyStore.store(buf, newPassword.toCharArray());

        return buf.toByteArray();
    }

    /**
     * get PKCS#10 certification request object
     * @param keyStoreAsByteArray key store
     * @param alias key store alias
     * @return PKCS#10 certification request object
     */
    public byte[] getCertificationRequest(final byte[] keyStoreAsByteArray, final String alias) {
        mandatoryGuard(keyStoreAsByteArray, "KeystoreAsByteArray");
        mandatoryGuard(alias, "Alias");

        try {
            return doCertificationRequest(keyStoreAsByteArray, alias);
        } catch (UnrecoverableKeyException | KeyStoreException
                    | NoSuchAlgorithmException | OperatorCreationException | IOException ex) {
            throw new KeyStoreOperationException(ex);
        }
    }

    private byte[] doCertificationRequest(final byte[] keyStoreAsByteArray, String alias)
            throws UnrecoverableKeyException,
                   KeyStoreException,
                   NoSuchAlgorithmException,
                   OperatorCreationException, IOException {
        // Loaded as JKS; the private key is recovered with the instance password, and the subject
        // and public key come from the alias's certificate.
        KeyStore ks = readKeystore(keyStoreAsByteArray);
        PrivateKey privkey = (PrivateKey) ks.getKey(alias, password.toCharArray());
        X509Certificate cert  = (X509Certificate) ks.getCertificate(alias);
        X500Name subject = new X500Name(cert.getSubjectX500Principal().toString());
        PKCS10CertificationRequestBuilder  requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                subject, cert.getPublicKey());
        // The request is signed with the private key using SHA256withRSA through the provider
        // registered as "BC". The key must therefore be RSA and that provider installed; the
        // result is the request's ASN.1 encoding.
        PKCS10CertificationRequest req = requestBuilder
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privkey));
        return req.getEncoded();
    }

    private void mandatoryGuard(final Object value, String name) {
        // Rejects only null; empty strings and empty arrays pass.
        if (value == null) throw new IllegalArgumentException(name + " is mandatory.");
    }

    /**
     * Unchecked wrapper that carries the original exception as its cause; as a non-static inner
     * class, each instance belongs to a KeystoreTemplate instance.
     */
    public class KeyStoreOperationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        KeyStoreOperationException(final Throwable throwable) {
            super(throwable);
        }
    }
}
