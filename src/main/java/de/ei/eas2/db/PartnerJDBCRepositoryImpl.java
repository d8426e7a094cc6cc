/*
 * Loads partners through Database. The list methods first fetch partner ids, for all partners, for
 * a customer number or for a certificate alias, and then load each partner by id. The
 * requiredPartner variants turn a null lookup into PartnerDoesNotExistException.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.PropertyReader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PartnerJDBCRepositoryImpl implements PartnerRepository {

    private Database db;
    private boolean allowWorldWildcard;

    @Autowired
    PartnerJDBCRepositoryImpl() {
        this.db = new Database();
        // The world-wildcard setting is read once at construction and passed to every
        // as2From/as2To lookup; later changes to the property do not reach this instance.
        allowWorldWildcard = PropertyReader.isSmtpRecvEnableWorldWildcard();
    }

    @Override
    @Nonnull
    public List<Partner> getPartners() {
        // Each listed id costs a separate getPartner call.
        return Arrays.stream(db.listPartners())
                .map(pid -> db.getPartner(pid))
                .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<Partner> getPartnersByCustomerNumber(final String customerNumber) {
        return db.listPartners(customerNumber).stream()
                .map(pid -> db.getPartner(pid))
                .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<Partner> listPartnersByCertAlias(final String alias) {
        return db.listPartnersByCertAliasLike(alias).stream()
                .map(pid -> db.getPartner(pid))
                .collect(Collectors.toList());
    }

    @Override
    public Partner requiredPartner(final String pid) {
        var p = db.getPartner(pid);
        if (p == null)
            throw new PartnerDoesNotExistException(pid);
        return p;
    }


    @Override
    public Partner requiredPartner(final String as2From, final String as2To) {
        var p = db.getPartner(as2From, as2To, allowWorldWildcard);
        if (p == null)
            throw new PartnerDoesNotExistException(as2From, as2To);
        return p;
    }

    /**
     * Unchecked, so callers need not declare it; its message is either the pid or "as2From/as2To".
     */
    public static class PartnerDoesNotExistException extends RuntimeException {

        public PartnerDoesNotExistException(String pid) {
            super(pid);
        }

        public PartnerDoesNotExistException(String as2From, String as2To) {
            super(as2From + "/" + as2To);
        }
    }

}
