/*
 * Serves AS2 certificate records held in the database, each of which may carry a serialized JKS
 * keystore, to the REST layer. getAs2Certs loads every matching row, reads the certificate out of
 * its keystore, flags serial numbers shared by more than one record, and then filters, sorts and
 * pages the list in memory. Import and generation build a keystore, serialize it into a new
 * As2Cert and store it through db. Each write is followed by a fresh read by alias, so the version
 * and parsed certificate the caller gets back come from the stored row. Database failures surface
 * as the nested runtime exceptions at the end of the class.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.certificate.CertificateGeneratePrivateKeyRequest;
import de.ei.eas2.api.v2.certificate.CertificateSearchRequest;
import de.ei.eas2.api.v2.certificate.CertificateUpdateRequest;
import de.ei.eas2.api.v2.certificate.PublicKeyFormat;
import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.api.v2.rest.Sort;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.v2.RestUtils;
import de.ei.eas2.rest.service.v2.certificate.CertificateNotFoundException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring bean that holds one KeystoreTemplate and one Database, which all of its methods share.
 */
@Service
public class As2CertService {

    /**
     * Reads, builds, serializes and exports keystores; every method here that touches keystore
     * bytes goes through it.
     */
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    /**
     * Database access object for AS2CERT and related tables, created together with the service.
     */
    protected Database db = new Database();

    /**
     * Returns a new mutable list that is never null: the matching records, filtered, sorted and
     * cut to one page. Either argument may be null, and null means no filter or no paging.
     */
    @Nonnull
    public List<As2Cert> getAs2Certs(@Nullable final CertificateSearchRequest searchRequest,
                                     @Nullable final Pageable pageable) {

        List<As2Cert> allCerts = new ArrayList<>();

        // Partner id is the only search field turned into SQL; every other search field is applied
        // to the loaded list in applyFilters.
        String where = "1 = 1";
        // Keeps only certificates whose alias is linked to the given partner id in PARTNER_CERT.
        if (searchRequest != null && StringUtils.isNotBlank(searchRequest.getPartnerId())) {
            where = "EXISTS (SELECT 1 FROM PARTNER_CERT WHERE PARTNERID = '" +
                    Database.escape(searchRequest.getPartnerId()) + "' AND KEYALIAS = AS2CERT.ALIAS)";
        }

        // The iterator is closed by try-with-resources, and next() returning null ends the loop.
        try (Database.As2CertIterator ci = db.selectCerts(where, null, null)) {
            As2Cert c;
            while (Objects.nonNull(c = ci.next())) {
                // Records without a keystore are still listed, but their getCert() stays unset, so
                // the filters, comparators and duplicate check below must handle a null
                // certificate.
                if (c.hasKeyStore()) {
                    c.setCert(keystoreOperations.readCertificate(c.getAlias(), c.getKeyStore(), "JKS"));
                }
                allCerts.add(c);
            }
        } catch (IOException | SQLException e) {
            throw new CertificateLoadException("Unable to load AS2 certificate.", e);
        }

        // Duplicates are marked before filtering, so a certificate is still flagged when its twin
        // is filtered out or falls on another page.
        markCertificateDuplicates(allCerts);

        Stream<As2Cert> certStream = allCerts.stream();

        // Filters run before sorting and paging, so the offset counts only matching records.
        if (searchRequest != null) {
            certStream = applyFilters(certStream, searchRequest);
        }

        // An unsorted request keeps the database row order.
        if (pageable != null && pageable.getSort() != null && pageable.getSort().isSorted()) {
            certStream = applySorting(certStream, pageable.getSort());
        }

        // With size 10 and offset 20, the first 20 matching records are skipped and the next 10
        // returned; a size of 0 or less returns every match.
        if (pageable != null && pageable.getSize() > 0) {
            long offset = pageable.getOffset();
            certStream = certStream.skip(offset).limit(pageable.getSize());
        }

        // Collects into an ArrayList, so the caller gets a list it can modify.
        return certStream.collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Sets the duplicate flag on every record that has a certificate: true when another loaded
     * record has the same serial string, false otherwise.
     */
    private void markCertificateDuplicates(List<As2Cert> allCerts) {
        // Maps each serial to whether it was seen more than once; the first sighting stores false
        // and any later one overwrites it with true.
        Map<String, Boolean> duplicateSerials = new HashMap<>();

        for (As2Cert cert : allCerts) {
            if (cert.getCert() != null && cert.getCert().getSerial() != null) {
                String serial = cert.getCert().getSerial();
                // For serials A, B, A the map ends as A to true and B to false, so both A records
                // are flagged and the B record is not.
                if (duplicateSerials.containsKey(serial)) {
                    duplicateSerials.put(serial, true);
                } else {
                    duplicateSerials.put(serial, false);
                }
            }
        }

        // Second pass, because a record's flag can only be known after every serial has been
        // counted.
        allCerts.forEach(cert -> {
            if (cert.getCert() != null) {
                // A certificate without a serial is never marked as a duplicate.
                boolean isDuplicate = cert.getCert().getSerial() != null &&
                        duplicateSerials.getOrDefault(cert.getCert().getSerial(), false);
                cert.getCert().setDuplicate(isDuplicate);
            }
        });
    }


    /**
     * Chains one stream filter for each search field that is set, so a record must match all of
     * them; blank strings and null flags add no filter.
     */
    private Stream<As2Cert> applyFilters(Stream<As2Cert> stream, CertificateSearchRequest searchRequest) {
        // Apply fulltext filter
        if (StringUtils.isNotBlank(searchRequest.getFulltext())) {
            // The term is lowercased and trimmed once here, and matchesFulltext lowercases each
            // field before its substring test.
            String fulltextSearch = searchRequest.getFulltext().toLowerCase().trim();
            stream = stream.filter(cert -> matchesFulltext(cert, fulltextSearch));
        }

        // We apply filters for other attributes
        if (StringUtils.isNotBlank(searchRequest.getAlias())) {
            stream = stream.filter(cert -> cert.getAlias() != null &&
                    cert.getAlias().toLowerCase().contains(searchRequest.getAlias().toLowerCase()));
        }

        if (StringUtils.isNotBlank(searchRequest.getName())) {
            stream = stream.filter(cert -> cert.getName() != null &&
                    cert.getName().toLowerCase().contains(searchRequest.getName().toLowerCase()));
        }

        // Flags are stored as ints; only a value of 1 counts as true, so any other value matches a
        // false filter.
        if (searchRequest.isPrivateFlag() != null) {
            stream = stream.filter(cert -> (cert.getPriv() == 1) == searchRequest.isPrivateFlag());
        }

        if (searchRequest.isDefaultFlag() != null) {
            stream = stream.filter(cert -> (cert.getDflt1() == 1) == searchRequest.isDefaultFlag());
        }

        if (searchRequest.isSecondaryDefault() != null) {
            stream = stream.filter(cert -> (cert.getDflt2() == 1) == searchRequest.isSecondaryDefault());
        }

        if (StringUtils.isNotBlank(searchRequest.getOperatorEmail())) {
            stream = stream.filter(cert -> cert.getEmailOCert() != null &&
                    cert.getEmailOCert().toLowerCase().contains(searchRequest.getOperatorEmail().toLowerCase()));
        }

        if (StringUtils.isNotBlank(searchRequest.getDescription())) {
            stream = stream.filter(cert -> cert.getCommentCert() != null &&
                    cert.getCommentCert().toLowerCase().contains(searchRequest.getDescription().toLowerCase()));
        }

        return stream;
    }


    /**
     * True when the lowercased term occurs in alias, name, description or operator email; null
     * fields are skipped, and a record with none of them set never matches.
     */
    private boolean matchesFulltext(As2Cert cert, String fulltextSearch) {

        if (cert.getAlias() != null && cert.getAlias().toLowerCase().contains(fulltextSearch)) {
            return true;
        }

        if (cert.getName() != null && cert.getName().toLowerCase().contains(fulltextSearch)) {
            return true;
        }

        if (cert.getCommentCert() != null && cert.getCommentCert().toLowerCase().contains(fulltextSearch)) {
            return true;
        }

        if (cert.getEmailOCert() != null && cert.getEmailOCert().toLowerCase().contains(fulltextSearch)) {
            return true;
        }

        return false;
    }

    /**
     * Builds one comparator from the orders in sequence, so the first order decides and later
     * orders only break ties.
     */
    private Stream<As2Cert> applySorting(Stream<As2Cert> stream, Sort sort) {
        Comparator<As2Cert> comparator = null;

        for (Order order : sort.getOrders()) {
            Comparator<As2Cert> orderComparator = createComparator(order);

            if (comparator == null) {
                comparator = orderComparator;
            } else {
                // For orders name then validTo, records with the same name are ordered by validTo.
                comparator = comparator.thenComparing(orderComparator);
            }
        }

        // If the sort has no orders, the stream is returned unchanged.
        return comparator != null ? stream.sorted(comparator) : stream;
    }

    /**
     * Maps one sort order to a comparator on an As2Cert field, and reverses it when the order is
     * descending.
     */
    private Comparator<As2Cert> createComparator(Order order) {
        String property = order.getProperty();
        boolean ascending = order.isAscending();

        // Alias ascending, case-insensitive, with null aliases last; used for a null or unknown
        // property.
        Comparator<As2Cert> defaultComparator = Comparator.comparing(
                As2Cert::getAlias,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
        );

        // The default comparator is returned before the direction is applied, so a descending
        // order on a null property still sorts alias ascending.
        if (property == null) {
            return defaultComparator;
        }

        Comparator<As2Cert> comparator;
        // Property names are lowercased first, so "validFrom", "VALIDFROM" and "validfrom" all
        // select the same key.
        switch (property.toLowerCase()) {
            case "alias" -> comparator = Comparator.comparing(
                    As2Cert::getAlias,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "name" -> comparator = Comparator.comparing(
                    As2Cert::getName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "operatoremail" -> comparator = Comparator.comparing(
                    As2Cert::getEmailOCert,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "description" -> comparator = Comparator.comparing(
                    As2Cert::getCommentCert,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "validfrom" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().getValidFrom() : null,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            case "validto" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().getValidTo() : null,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );

            case "subject" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().getSubject() : null,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "issuer" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().getIssuer() : null,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            case "serial" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().getSerial() : null,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
            );
            // Records without a certificate count as not expired; in ascending order false comes
            // before true, so expired certificates sort last.
            case "expired" -> comparator = Comparator.comparing(
                    cert -> cert.getCert() != null ? cert.getCert().isExpired() : false
            );
            case "privateflag" -> comparator = Comparator.comparing(
                    As2Cert::getPriv,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            case "defaultflag" -> comparator = Comparator.comparing(
                    As2Cert::getDflt1,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            case "secondarydefault" -> comparator = Comparator.comparing(
                    As2Cert::getDflt2,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            // Unknown properties also fall back to alias ascending and ignore the requested
            // direction.
            default -> {
                return defaultComparator;
            }
        }

        // reversed() reverses the whole comparator, so in descending order the null values from
        // nullsLast come first.
        return ascending ? comparator : comparator.reversed();
    }


    /**
     * Returns null when no row has this alias; otherwise the record, with its certificate read
     * from the stored keystore when it has one.
     */
    @Nullable
    public As2Cert getAs2Cert(@Nonnull final String alias) {
        return Optional.ofNullable(db.getAs2Cert(alias)).map(cert -> {
                    // Same keystore read as in getAs2Certs, but the duplicate flag is not computed
                    // on this path.
                    if (cert.hasKeyStore()) {
                        cert.setCert(keystoreOperations.readCertificate(cert.getAlias(), cert.getKeyStore(), "JKS"));
                    }
                    return cert;
                }
        ).orElse(null);
    }

    /**
     * Deletes the record only when no partner references the alias; otherwise the referencing
     * partners are reported to the caller.
     */
    public void deleteAs2Cert(@Nonnull final String alias) {
        try {
            // CertificateReferencedException is unchecked, so it passes through the SQLException
            // catch below unchanged.
            List<Database.PartnerIdCustomerNumber> referencedPartners = db.listPartnersByCertAliasEq(alias);

            if (!referencedPartners.isEmpty()) {
                throw new CertificateReferencedException(referencedPartners);
            }

            // The delete is passed the version of a fresh read, and throws
            // CertificateNotFoundException if the alias is unknown.
            db.delAs2Cert(alias, getAs2CertRequired(alias).getVersion());
        } catch (SQLException e) {
            // Only the message text of the SQLException is passed on; the exception itself is not
            // attached as the cause.
            throw new CertificateDeleteException(e.getMessage());
        }
    }

    /**
     * Same as getAs2Cert, but throws CertificateNotFoundException instead of returning null; most
     * write paths use it to re-read the stored row.
     */
    public As2Cert getAs2CertRequired(String alias) {
        As2Cert cert = getAs2Cert(alias);

        if (Objects.isNull(cert)) {
            throw new CertificateNotFoundException(alias);
        }

        return cert;
    }

    /**
     * Default flags are set only on private records, and only when the request value is TRUE;
     * false or null leaves the current defaults unchanged. The email and description are always
     * overwritten, with null if the request leaves them out.
     */
    @Nonnull
    public As2Cert updateAs2Cert(@Nonnull final String alias, @Nonnull final CertificateUpdateRequest updateRequest)
            throws SQLException {
        As2Cert cert = getAs2CertRequired(alias);

        // Setting a default changes the record version, so the certificate is reloaded after each change
        if (cert.getPriv() == 1 && Boolean.TRUE.equals(updateRequest.getDefaultFlag())) {
            // Slot 1 is the primary default; the secondary branch below passes 2.
            db.setAs2CertDefault(alias, 1, cert.getVersion());
            cert = getAs2CertRequired(alias);
        }

        if (cert.getPriv() == 1 && Boolean.TRUE.equals(updateRequest.getSecondaryDefault())) {
            db.setAs2CertDefault(alias, 2, cert.getVersion());
            cert = getAs2CertRequired(alias);
        }

        // These two fields are written to the record that was last re-read, so they go out with
        // its current version.
        cert.setEmailOCert(updateRequest.getOperatorEmail());
        cert.setCommentCert(updateRequest.getDescription());

        // The stored row is re-read afterwards, so the caller sees what the database holds.
        db.updAs2Cert(cert);

        return getAs2CertRequired(alias);
    }

    /**
     * Imports a private key from an uploaded JKS file opened with the given password. Only the
     * first entry flagged as a key certificate is used, and it is stored under the given alias.
     */
    @Nonnull
    public As2Cert createPrivateAs2Cert(@Nonnull final String alias, @Nonnull final MultipartFile data,
                                        @Nonnull final String password, @Nullable final String operatorEmail, @Nullable final String description) {
        try {
            // Parse failures from the keystore arrive as KeyStoreOperationException and are
            // wrapped in CertificateImportException below.
            Optional<X509CertPlus> certPlus = keystoreOperations.readCertificates(data.getBytes(), "JKS", password).stream()
                    .filter(X509CertPlus::isKeyCert)
                    .findFirst();

            if (certPlus.isEmpty()) {
                throw new CertificateImportException("Certificate not found.");
            }

            // A new empty JKS store receives the chosen entry, so other entries in the upload are
            // not stored.
            KeyStore keyStore = keystoreOperations.newKeyStore("JKS");
            // The alias is set before the store is filled, so the entry is stored under the alias
            // the caller chose and not the one in the upload.
            certPlus.get().setAlias(alias);

            return createPrivateAs2Cert(certPlus.get(), keyStore, alias, description, operatorEmail);
        } catch (SQLException | IOException | KeystoreTemplate.KeyStoreOperationException e) {
            throw new CertificateImportException(e);
        }
    }

    /**
     * Generates a new key pair and certificate from the request and stores it as a private record;
     * date conversion happens before the try block, so its errors are not wrapped.
     */
    public As2Cert generateNewPrivateCertificate(@Nonnull final CertificateGeneratePrivateKeyRequest dto) {
        Date validFromDate = RestUtils.convertToDate(dto.getValidFrom());
        Date validToDate = RestUtils.convertToDate(dto.getValidTo());

        // Only non-empty parts are added, in the fixed order CN, O, C, E.
        List<String> certNameParts = new ArrayList<>();
        if (StringUtils.isNotEmpty(dto.getCommonName())) {
            certNameParts.add(String.format("CN=%s", dto.getCommonName()));
        }
        if (StringUtils.isNotEmpty(dto.getOrganization())) {
            certNameParts.add(String.format("O=%s", dto.getOrganization()));
        }
        if (StringUtils.isNotEmpty(dto.getCountryCode())) {
            certNameParts.add(String.format("C=%s", dto.getCountryCode()));
        }
        if (StringUtils.isNotEmpty(dto.getEmail())) {
            certNameParts.add(String.format("E=%s", dto.getEmail()));
        }

        // Common name "Test", organization "Org" and country "DE" give "CN=Test, O=Org, C=DE";
        // with all four empty the name is an empty string.
        String certificateName = String.join(", ", certNameParts);

        String password = "eas2pw";
        String keyStoreType = "JKS";

        try {
            // Key algorithm, key length, distinguished name and validity dates all come from the
            // request.
            X509CertPlus cp = new X509CertPlus(dto.getAlias(), dto.getAlgorithm(),
                    certificateName, dto.getKeyLength(),
                    validFromDate,
                    validToDate);

            // Loading with a null stream initializes a new, empty keystore, which KeyStore
            // requires before entries can be added.
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            ks.load(null, password.toCharArray());

            // The key and its chain go in under the request alias, protected by the same password
            // as the store.
            ks.setKeyEntry(dto.getAlias(), cp.getKey(), password.toCharArray(), cp.getChain());

            /*
             * Create db entry
             */

            return createPrivateAs2Cert(cp, ks, dto.getAlias(), dto.getDescription(), dto.getOperatorEmail());
        } catch (SQLException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException |
                 NoSuchProviderException | OperatorCreationException e) {
            throw new CertificateImportException(e);
        }
    }

    /**
     * Shared by import and generation: it turns a filled keystore into a new private record,
     * stores it, and returns the row read back by alias.
     */
    private As2Cert createPrivateAs2Cert(X509CertPlus certPlus, KeyStore keyStore, String alias, String description, String operatorEmail) throws SQLException {
        // The keystore is updated before it is serialized below, so the stored bytes include this
        // change.
        keystoreOperations.updateCertificate(certPlus, keyStore);

        As2Cert cert = new As2Cert();
        cert.setCommentCert(description);
        cert.setAlias(alias);
        cert.setName(certPlus.getDnCN());
        // Priv is always 1 on this path; only private records can later become defaults in
        // setDefault and updateAs2Cert.
        cert.setPriv(1);
        cert.setEmailOCert(operatorEmail);

        if (certPlus.getChain().length > 0) {
            keystoreOperations.eas2Cert(alias, (X509Certificate)certPlus.getChain()[0]);
        }

        // The record stores the whole keystore as bytes, and later reads parse the certificate
        // back out of them.
        cert.setKeyStore(keystoreOperations.keyStoreToByteArray(keyStore));

        // The re-read picks up the version and the parsed certificate assigned on insert.
        db.addAs2Cert(cert);
        return getAs2CertRequired(alias);
    }

    /**
     * Makes a private record a default; num is the slot passed to the database, 1 for primary and
     * 2 for secondary as updateAs2Cert uses them.
     */
    public As2Cert setDefault(String alias, int num) throws SQLException {
        As2Cert cert = getAs2CertRequired(alias);

        // The private check runs before any write, so a public record is never changed here.
        if (cert.getPriv() != 1) {
            throw new CertificateNotPrivateException();
        }

        db.setAs2CertDefault(cert.getAlias(), num, cert.getVersion());

        return getAs2CertRequired(alias);
    }

    /**
     * Imports an uploaded public certificate. As a certificate reply it only resets the alarm
     * state of an existing alias; otherwise it creates a new public record.
     */
    @Nonnull
    public As2Cert createPublicAs2Cert(@Nonnull final String alias, @Nonnull final MultipartFile file,
                                       @Nullable final Boolean certificateReply, @Nullable final String operatorEmail,
                                       @Nullable final String description) {
        // A null certificateReply counts as false.
        boolean isCertReply = Boolean.TRUE.equals(certificateReply);

        try {
            byte[] data = file.getBytes();
            // The handler parses the uploaded bytes and builds the X509CertPlus for the alias.
            PubKeyHandler pkh = new PubKeyHandler(data);
            pkh.readPubKey();
            X509CertPlus cp = pkh.getCertPlus(alias, isCertReply);
            pkh.close();

            // No row is inserted for a reply, so the final getAs2CertRequired throws
            // CertificateNotFoundException when the alias does not already exist.
            if (isCertReply) {
                db.resetAs2CertAlarmed(alias);
            } else {
                // Priv is never set here, so the new record is stored as a public certificate.
                As2Cert c = new As2Cert();
                c.setKeyStore(data);
                c.setAlias(alias);
                c.setName(cp.getDnCN());

                c.setKeyStore(keystoreOperations.createKeyStore(alias, data, "JKS", false));
                c.setCert(keystoreOperations.eas2Cert(alias, cp.getCert()));
                c.setEmailOCert(operatorEmail);
                c.setCommentCert(description);

                db.addAs2Cert(c);
            }

            // Runs after both branches, so a new certificate and a certificate reply both refresh
            // the SSL trust information before returning.
            eas2s.refreshSSLTrustInfo();
            return getAs2CertRequired(alias);
        } catch (PubKeyHandler.ReadPubKeyException | IOException | SQLException | KeyStoreException |
                 NoSuchAlgorithmException e) {
            throw new CertificateImportException(e);
        }
    }

    /**
     * Returns the certificate stored under the alias, as DER bytes or, for PEM, as a text block; a
     * null format uses PublicKeyFormat.getDefault().
     */
    public byte[] exportPublicKey(@Nonnull final String alias, @Nullable final PublicKeyFormat publicKeyFormat) {
        PublicKeyFormat format = Optional.ofNullable(publicKeyFormat).orElse(PublicKeyFormat.getDefault());
        try {
            KeyStore ks = keystoreOperations.readKeystore(db.getAs2KeyStore4Alias(alias));
            Certificate certificate = ks.getCertificate(alias);

            if (Objects.isNull(certificate)) {
                throw new CertificateExportException("Keystore doesnt contain certificate " + alias);
            }

            byte[] encoded = certificate.getEncoded();

            // Every format other than PEM returns the raw DER encoding.
            if (format != PublicKeyFormat.PEM) {
                return encoded;
            }

            return convertDerToPem(encoded);
        } catch (IllegalArgumentException | CertificateEncodingException |
                 KeyStoreException e) {
            throw new CertificateExportException(alias, e);
        }
    }

    /**
     * Exports the key entry of the alias through KeystoreTemplate, protected with the caller's
     * password, which may be null.
     */
    public byte[] exportPrivateKey(@Nonnull final String alias, @Nullable final String password) {
        byte[] keyStore = db.getAs2KeyStore4Alias(alias);
        if (Objects.isNull(keyStore)) {
            throw new CertificateExportException("Keystore doesnt contain certificate " + alias);
        }

        try {
            // KeyStoreOperationException is wrapped with the alias as the message.
            return keystoreOperations.exportPrivateKeyCertificate(db.getAs2KeyStore4Alias(alias), alias, password);
        } catch (KeystoreTemplate.KeyStoreOperationException e) {
            throw new CertificateExportException(alias, e);
        }
    }

    /**
     * Builds a certification request from the alias's stored keystore; a missing keystore throws
     * CertificateExportException before KeystoreTemplate is called.
     */
    public byte[] getCertificationRequest(@Nonnull final String alias) {
        byte[] keyStore = db.getAs2KeyStore4Alias(alias);
        if (Objects.isNull(keyStore)) {
            throw new CertificateExportException("Keystore doesnt contain certificate " + alias);
        }

        return keystoreOperations.getCertificationRequest(keyStore, alias);
    }


    /**
     * Wraps DER bytes in PEM certificate armour, with Base64 text split into lines of at most 64
     * characters.
     */
    private byte[] convertDerToPem(byte[] derBytes) {
        String base64Encoded = Base64.getEncoder().encodeToString(derBytes);
        StringBuilder pemBuilder = new StringBuilder();

        pemBuilder.append("-----BEGIN CERTIFICATE-----\n");

        // Insert line breaks
        for (int i = 0; i < base64Encoded.length(); i += 64) {
            // 1000 DER bytes give 1336 Base64 characters, written as 20 full lines of 64 and one
            // last line of 56.
            pemBuilder.append(base64Encoded, i, Math.min(i + 64, base64Encoded.length()))
                    .append("\n");
        }

        pemBuilder.append("-----END CERTIFICATE-----\n");
        // The result holds only ASCII characters, so the platform charset used by getBytes gives
        // the same bytes.
        return pemBuilder.toString().getBytes();
    }

    private String getWhere(@Nullable final CertificateSearchRequest searchRequest) {
        List<String> conditions = new ArrayList<>();

        if (Objects.nonNull(searchRequest)) {
            if (StringUtils.isNotBlank(searchRequest.getFulltext())) {
                String fulltextLike = "'%" + Database.escape(searchRequest.getFulltext()) + "%'";
                conditions.add("(UPPER(ALIAS) LIKE UPPER(" + fulltextLike + ") OR " +
                        "UPPER(NAME) LIKE UPPER(" + fulltextLike + ") OR " +
                        "UPPER(DESCR) LIKE UPPER(" + fulltextLike + ") OR " +
                        "UPPER(EMAILOCERT) LIKE UPPER(" + fulltextLike + "))");
            }

            if (StringUtils.isNotBlank(searchRequest.getAlias())) {
                conditions.add("UPPER(ALIAS) LIKE UPPER('%" + Database.escape(searchRequest.getAlias()) + "%')");
            }

            if (StringUtils.isNotBlank(searchRequest.getName())) {
                conditions.add("UPPER(NAME) LIKE UPPER('%" + Database.escape(searchRequest.getName()) + "%')");
            }

            if (StringUtils.isNotBlank(searchRequest.getDescription())) {
                conditions.add("UPPER(DESCR) LIKE UPPER('%" + Database.escape(searchRequest.getDescription()) + "%')");
            }

            if (StringUtils.isNotBlank(searchRequest.getOperatorEmail())) {
                conditions.add("UPPER(EMAILOCERT) LIKE UPPER('%" + Database.escape(searchRequest.getOperatorEmail()) + "%')");
            }

            if (Objects.nonNull(searchRequest.isPrivateFlag())) {
                conditions.add("PRIV = " + (searchRequest.isPrivateFlag() ? 1 : 0));
            }

            if (Objects.nonNull(searchRequest.isDefaultFlag())) {
                conditions.add("DFLT1 = " + (searchRequest.isDefaultFlag() ? 1 : 0));
            }

            if (Objects.nonNull(searchRequest.isSecondaryDefault())) {
                conditions.add("DFLT2 = " + (searchRequest.isSecondaryDefault() ? 1 : 0));
            }

            if (StringUtils.isNotBlank(searchRequest.getPartnerId())) {
                conditions.add("EXISTS (SELECT 1 FROM PARTNER_CERT WHERE PARTNERID = '" +
                        Database.escape(searchRequest.getPartnerId()) + "' AND KEYALIAS = AS2CERT.ALIAS)");
            }
        }

        String sql = conditions.isEmpty()
                ? "1=1"
                : String.join(" AND ", conditions);

        return sql;
    }

    @Nonnull
    private String getOrderBy(Pageable pageable) {
        if (Objects.nonNull(pageable) && Objects.nonNull(pageable.getSort()) &&
                !pageable.getSort().getOrders().isEmpty()) {

            List<String> orderParts = new ArrayList<>();

            for (Order order : pageable.getSort().getOrders()) {
                String sqlColumn = mapPropertyToSqlColumn(order.getProperty());

                if (Objects.nonNull(sqlColumn)) {
                    if (List.of("ALIAS", "NAME", "DESCR", "EMAILOCERT").contains(sqlColumn)) {
                        orderParts.add("UPPER(" + sqlColumn + ") " + order.getDirection().name());
                    } else {
                        orderParts.add(sqlColumn + " " + order.getDirection().name());
                    }
                }
            }

            if (!orderParts.isEmpty()) {
                return " ORDER BY " + String.join(", ", orderParts);
            }
        }

        return " ORDER BY ALIAS";
    }

    @Nullable
    private String mapPropertyToSqlColumn(@Nullable final String property) {
        if (Objects.isNull(property)) {
            return null;
        }

        return switch (property) {
            case "alias" -> "ALIAS";
            case "name" -> "NAME";
            case "privateFlag" -> "PRIV";
            case "defaultFlag" -> "DFLT1";
            case "secondaryDefault" -> "DFLT2";
            case "description" -> "DESCR";
            case "operatorEmail" -> "EMAILOCERT";
            default -> null;
        };
    }

    /*
     * Exceptions
     */

    public static class CertificateImportException extends RuntimeException {
        /**
         * Wraps a lower-level failure as the cause under a fixed message.
         */
        public CertificateImportException(Exception e) {
            super("Certificate cannot be imported.", e);
        }

        /**
         * For a failure found here, with no cause; the reason is quoted in the message.
         */
        public CertificateImportException(String reason) {
            super(String.format("Certificate cannot be imported: '%s'.", reason));
        }
    }

    /**
     * Thrown when a certificate or keystore for an alias cannot be exported; one constructor also
     * keeps the cause.
     */
    public static class CertificateExportException extends RuntimeException {
        public CertificateExportException(String reason) {
            super(String.format("Certificate cannot be exported: '%s'.", reason));
        }

        public CertificateExportException(String reason, Exception e) {
            super(String.format("Certificate cannot be exported: '%s'.", reason), e);
        }
    }

    /**
     * Thrown by getAs2Certs when the database or a keystore read fails while loading the list.
     */
    public static class CertificateLoadException extends RuntimeException {
        public CertificateLoadException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Thrown by setDefault when the record is not private.
     */
    public static class CertificateNotPrivateException extends RuntimeException {
        public CertificateNotPrivateException() {
            super("Only private certificates can be set as default");
        }
    }

    /**
     * Carries only a message; deleteAs2Cert passes in the text of the SQLException.
     */
    public static class CertificateDeleteException extends RuntimeException {
        public CertificateDeleteException(String error) {
            super(error);
        }
    }

    /**
     * Carries the partners that still reference a certificate, so the caller can list them when a
     * delete is refused.
     */
    public static class CertificateReferencedException extends RuntimeException {
        private final List<Database.PartnerIdCustomerNumber> referencedPartners;

        public CertificateReferencedException(List<Database.PartnerIdCustomerNumber> referencedPartners) {
            this.referencedPartners = referencedPartners;
        }

        public List<Database.PartnerIdCustomerNumber> getReferencedPartners() {
            return referencedPartners;
        }
    }
}
