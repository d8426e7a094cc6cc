package de.ei.eas2.db;

import java.util.List;

public interface PartnerRepository {

    /**
     * Returns all partners of the database.
     *
     * @return A list of partners. Never null. If there are no partners, an empty list is returned.
     */
    List<Partner> getPartners();

    List<Partner> getPartnersByCustomerNumber(final String customerNumber);

    List<Partner> listPartnersByCertAlias(final String alias);

    /**
     * Throws instead of returning null when no partner has this id.
     */
    Partner requiredPartner(final String pid);

    Partner requiredPartner(final String as2From, final String as2To);
}
