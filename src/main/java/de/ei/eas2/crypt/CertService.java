/*
 * Chooses which certificate aliases a partner uses from its PartnerCert list and each entry's
 * toUseFrom start time. Entries without a private key serve encryption and signature verification,
 * while entries with one serve signing and decryption. Single-choice methods take the entry with
 * the latest start that is before now. List methods put entries already in effect first, newest
 * first, then future ones, soonest first, then undated ones. Signing and decryption can fall back
 * to up to two global default aliases, read through a replaceable lookup where index 1 is the
 * primary and index 2 the secondary.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class CertService {

    /**
     * This static lookup is shared by all callers. It stays null until set or first needed, and
     * once filled it is kept until the setter replaces it.
     */
    private static Function<Integer, String> getGlobalDefaultCertAlias = null;

    public static void setGlobalDefaultCertAliasGetter(
            Function<Integer, String> globalDefaultCertAliasGetter) {
        CertService.getGlobalDefaultCertAlias = globalDefaultCertAliasGetter;
    }

    private static Function<Integer, String> getGlobalDefaultCertAliasGetter() {
        // A single Database is created on first use and captured by the lambda, so later lookups
        // reuse it.
        if (CertService.getGlobalDefaultCertAlias == null) {
            Database database = new Database();
            CertService.getGlobalDefaultCertAlias = i -> database.getGlobalDefaultCertAlias(i);
        }
        return CertService.getGlobalDefaultCertAlias;
    }

    /**
     * A null partner gives null here, while the signature variant still falls back to the global
     * default.
     */
    public static String getEncryptionCertificateAlias(Partner partner) {
        if (partner == null) {
            return null;
        }
        return CertService.getEncryptionPartnerCert(partner.getPartnerCerts())
                .map(PartnerCert::getKeyAlias)
                .orElse(null);
    }

    public static Optional<PartnerCert> getEncryptionPartnerCert(List<PartnerCert> partnerCerts) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // before(now) is strict, so an entry starting exactly now is left out, whereas the list
        // helpers include it. For example, of two public entries starting yesterday and last
        // month, yesterday's wins. On equal dates, Stream.max keeps the earlier list entry. No
        // match gives an empty Optional.
        return partnerCerts.stream()
                .filter(partnerCert -> !partnerCert.isPrivateKey())
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().before(now))
                .max(Comparator.comparing(PartnerCert::getToUseFrom));
    }

    public static String getSignatureCertificateAlias(Partner partner) {
        // A null partner is treated as an empty list, so the result is the primary global default
        // alias, or null when none is configured.
        return CertService.getSignaturePartnerCert(
                        (partner == null) ? Collections.emptyList() : partner.getPartnerCerts())
                .map(PartnerCert::getKeyAlias)
                .orElse(null);
    }

    public static Optional<PartnerCert> getSignaturePartnerCert(List<PartnerCert> partnerCerts) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        return partnerCerts.stream()
                .filter(PartnerCert::isPrivateKey)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().before(now))
                .max(Comparator.comparing(PartnerCert::getToUseFrom))
                .or(CertService::getPrimaryGlobalDefaultPartnerCert);
    }

    private static Optional<PartnerCert> getPrimaryGlobalDefaultPartnerCert() {
        // Index 1 selects the primary default. A null or blank alias yields empty, so a blank
        // setting counts as not configured.
        String alias = CertService.getGlobalDefaultCertAliasGetter().apply(1);
        if (alias != null && !alias.isBlank()) {
            return Optional.of(CertService.getPartnerCertForGlobalDefaultCert(alias, true));
        }
        return Optional.empty();
    }

    private static Optional<PartnerCert> getSecondaryGlobalDefaultPartnerCert() {
        String alias = CertService.getGlobalDefaultCertAliasGetter().apply(2);
        if (alias != null && !alias.isBlank()) {
            return Optional.of(CertService.getPartnerCertForGlobalDefaultCert(alias, false));
        }
        return Optional.empty();
    }

    public static List<PartnerCert> getGlobalDefaultPartnerCerts() {
        // The result holds at most two entries, primary first. For example, primary "a" and
        // secondary "a" give ["a"], while a blank primary and secondary "b" give ["b"].
        List<PartnerCert> partnerCerts = new ArrayList<>();
        CertService.getPrimaryGlobalDefaultPartnerCert()
                .ifPresent(partnerCerts::add);
        CertService.getSecondaryGlobalDefaultPartnerCert()
                .ifPresent(CertService.addSecondaryPartnerCertIfDifferentFromPrimary(partnerCerts));
        return partnerCerts;
    }

    private static Consumer<PartnerCert> addSecondaryPartnerCertIfDifferentFromPrimary(
            List<PartnerCert> partnerCerts) {
        return partnerCert -> {
            if (partnerCerts.isEmpty()) {
                partnerCerts.add(partnerCert);
            } else {
                // Element 0 is the primary when one was added. The secondary is skipped only when
                // its alias equals that primary's alias.
                if (!partnerCerts.get(0).getKeyAlias().equals(partnerCert.getKeyAlias())) {
                    partnerCerts.add(partnerCert);
                }
            }
        };
    }

    private static PartnerCert getPartnerCertForGlobalDefaultCert(String alias, boolean primary) {
        // The built entry is marked private-key, global and primary or secondary, and it has no
        // toUseFrom date.
        PartnerCert partnerCert = new PartnerCert();
        partnerCert.setKeyAlias(alias);
        partnerCert.setPrivateKey(true);
        partnerCert.setGlobal(true);
        partnerCert.setPrimary(primary);
        return partnerCert;
    }

    public static List<String> getVerifySignatureCertificateAliases(Partner partner) {
        if (partner == null) {
            // A null partner yields a new empty, modifiable list.
            return new ArrayList<String>();
        }
        return CertService.getVerifySignatureCertificateAliases(partner.getPartnerCerts());
    }

    private static List<String> getVerifySignatureCertificateAliases(List<PartnerCert> partnerCerts) {
        Timestamp now = Timestamp.from(Instant.now());
        // For example, with now at 10:00, public entries A from 08:00, B from 09:00, C from 12:00,
        // D from 11:00 and an undated E come out as B, A, D, C, E. No global defaults are added
        // here.
        List<String> filteredAndSorted = new ArrayList<>();
        // first, take all certificates with toUseFrom date which is not later than now
        // order them by toUseFrom date, latest first
        filteredAndSorted.addAll(CertService.getWithToUseFromDateBeforeNow(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey(), now));
        // second, take all certificates with toUseFrom date which is later than now
        // order them by toUseFrom date, earliest first
        filteredAndSorted.addAll(CertService.getWithToUseFromDateAfterNow(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey(), now));
        // third, take all certificates without toUseFrom date
        filteredAndSorted.addAll(CertService.getWithoutToUseFromDate(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey()));

        return filteredAndSorted;
    }

    public static List<PartnerCert> getVerifySignaturePartnerCerts(List<PartnerCert> partnerCerts) {
        Timestamp now = Timestamp.from(Instant.now());
        // This holds the same order as the alias variant but returns the entries themselves, again
        // without global defaults.
        List<PartnerCert> filteredAndSorted = new ArrayList<>();
        // first, take all certificates with toUseFrom date which is not later than now
        // order them by toUseFrom date, latest first
        filteredAndSorted.addAll(CertService.getPartnerCertsWithToUseFromDateBeforeNow(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey(), now));
        // second, take all certificates with toUseFrom date which is later than now
        // order them by toUseFrom date, earliest first
        filteredAndSorted.addAll(CertService.getPartnerCertsWithToUseFromDateAfterNow(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey(), now));
        // third, take all certificates without toUseFrom date
        filteredAndSorted.addAll(CertService.getPartnerCertsWithoutToUseFromDate(partnerCerts,
                partnerCert -> !partnerCert.isPrivateKey()));

        return filteredAndSorted;
    }

    public static List<String> getDecryptionCertificateAliases(Partner partner) {
        if (partner == null) {
            return new ArrayList<String>();
        }
        return CertService.getDecryptionCertificateAliases(partner.getPartnerCerts());
    }

    private static List<String> getDecryptionCertificateAliases(List<PartnerCert> partnerCerts) {
        Timestamp now = Timestamp.from(Instant.now());
        // Unlike getDecryptionPartnerCerts, this alias list does not append the global defaults.
        List<String> filteredAndSorted = new ArrayList<>();
        // first, take all certificates with toUseFrom date which is not later than now
        // order them by toUseFrom date, latest first
        filteredAndSorted.addAll(CertService.getWithToUseFromDateBeforeNow(partnerCerts,
                PartnerCert::isPrivateKey, now));
        // second, take all certificates with toUseFrom date which is later than now
        // order them by toUseFrom date, earliest first
        filteredAndSorted.addAll(CertService.getWithToUseFromDateAfterNow(partnerCerts,
                PartnerCert::isPrivateKey, now));
        // third, take all certificates without toUseFrom date
        filteredAndSorted.addAll(CertService.getWithoutToUseFromDate(partnerCerts,
                PartnerCert::isPrivateKey));

        return filteredAndSorted;
    }

    public static List<PartnerCert> getDecryptionPartnerCerts(Partner partner) {
        // A null partner is treated as an empty list, so only the global default entries are
        // returned.
        return getDecryptionPartnerCerts((partner == null) ? Collections.emptyList() :
                        partner.getPartnerCerts());
    }

    public static List<PartnerCert> getDecryptionPartnerCerts(List<PartnerCert> partnerCerts) {
        Timestamp now = Timestamp.from(Instant.now());
        // The global defaults are appended after the partner's own entries without removing
        // duplicates, so a global alias that matches a partner alias appears twice.
        List<PartnerCert> filteredAndSorted = new ArrayList<>();
        // first, take all certificates with toUseFrom date which is not later than now
        // order them by toUseFrom date, latest first
        filteredAndSorted.addAll(CertService.getPartnerCertsWithToUseFromDateBeforeNow(partnerCerts,
                PartnerCert::isPrivateKey, now));
        // second, take all certificates with toUseFrom date which is later than now
        // order them by toUseFrom date, earliest first
        filteredAndSorted.addAll(CertService.getPartnerCertsWithToUseFromDateAfterNow(partnerCerts,
                PartnerCert::isPrivateKey, now));
        // third, take all certificates without toUseFrom date
        filteredAndSorted.addAll(CertService.getPartnerCertsWithoutToUseFromDate(partnerCerts,
                PartnerCert::isPrivateKey));

        // finally, add all default global decryption PartnerCerts
        filteredAndSorted.addAll(CertService.getGlobalDefaultPartnerCerts());

        return filteredAndSorted;
    }

    private static List<String> getWithToUseFromDateBeforeNow(List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter, Timestamp now) {
        // The sort key is now minus start in milliseconds, ascending, so an entry that started 1
        // hour ago (3,600,000) comes before one that started 1 day ago (86,400,000). Using <= 0
        // includes an entry starting exactly now.
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) <= 0)
                .sorted(Comparator.comparing(partnerCert -> now.getTime() - partnerCert.getToUseFrom().getTime()))
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    private static List<PartnerCert> getPartnerCertsWithToUseFromDateBeforeNow(
            List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) <= 0)
                .sorted(Comparator.comparing(partnerCert -> now.getTime() - partnerCert.getToUseFrom()
                        .getTime()))
                .toList();
    }

    private static List<String> getWithToUseFromDateAfterNow(List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter, Timestamp now) {
        // The key is start minus now, ascending, so an entry starting in 1 hour precedes one
        // starting in 1 day. The > 0 test complements the <= 0 test, so each dated entry lands in
        // exactly one of the two groups.
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) > 0)
                .sorted(Comparator.comparing(partnerCert -> partnerCert.getToUseFrom().getTime() - now.getTime()))
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    private static List<PartnerCert> getPartnerCertsWithToUseFromDateAfterNow(
            List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter, Timestamp now) {
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() != null)
                .filter(partnerCert -> partnerCert.getToUseFrom().compareTo(now) > 0)
                .sorted(Comparator.comparing(partnerCert -> partnerCert.getToUseFrom().getTime() - now.getTime()))
                .toList();
    }

    private static List<String> getWithoutToUseFromDate(List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter) {
        // Undated entries keep their input order because no sort is applied.
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() == null)
                .map(PartnerCert::getKeyAlias)
                .toList();
    }

    private static List<PartnerCert> getPartnerCertsWithoutToUseFromDate(List<PartnerCert> partnerCerts,
            Predicate<PartnerCert> filter) {
        return partnerCerts
                .stream()
                .filter(filter)
                .filter(partnerCert -> partnerCert.getToUseFrom() == null)
                .toList();
    }

}
