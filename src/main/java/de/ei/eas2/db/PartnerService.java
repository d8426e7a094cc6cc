/*
 * Serves partner list queries, single-partner reads and writes. A list query first picks a
 * candidate set from the repository by the first non-blank search criterion. It then applies every
 * criterion again in memory, and finally sorts and slices the result into one page. Single reads
 * by id, creates, updates and deletes go through a Database object owned by the service. Required
 * lookups and the version needed for deletion come from the repository.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.partner.PartnerSearchRequest;
import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.api.v2.rest.Sort;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PartnerService {

    /**
     * Page length used only when no Pageable is passed; with a Pageable its own size wins, so a
     * caller asking for 500 gets up to 500 entries.
     */
    public static final int DEFAULT_PAGE_SIZE = 200;

    private final PartnerRepository partnerRepository;

    /**
     * Created by the service itself, so each PartnerService holds its own Database object for
     * single-partner reads and writes.
     */
    private final Database db = new Database();

    public PartnerService(@Nonnull final PartnerRepository partnerRepository) {
        this.partnerRepository = partnerRepository;
    }

    public void deletePartner(@Nonnull final String pid) throws SQLException {
        // The current version is read through the repository and handed to the delete together
        // with the id.
        final var p = partnerRepository.requiredPartner(pid);
        db.delPartner(pid, p.getVersion());
    }

    public List<Partner> getPartners(@Nonnull final PartnerSearchRequest searchRequest,
        @Nullable final Pageable pageable) {
        List<Partner> partners;
        // Only the first non-blank criterion, in the order id, customer number, certificate alias,
        // narrows the repository query. applyFilters afterwards enforces all of them, so a request
        // with both a customer number and an alias still needs both to match.
        if (StringUtils.isNotBlank(searchRequest.getId())) {
            // applyFilters matches ids by substring, so every partner is a candidate
            partners = partnerRepository.getPartners();
        } else if (StringUtils.isNotBlank(searchRequest.getCustomerNumber())) {
            partners = partnerRepository.getPartnersByCustomerNumber(searchRequest.getCustomerNumber());
        } else if (StringUtils.isNotBlank(searchRequest.getCertificateAlias())) {
            // Candidates come from the alias query; applyFilters then keeps only partners having a
            // certificate whose alias contains the search text, ignoring case.
            partners = partnerRepository.listPartnersByCertAlias(searchRequest.getCertificateAlias());
        } else {
            partners = partnerRepository.getPartners();
        }
        partners = applyFilters(searchRequest, partners);
        // Filtering runs before paging, so offsets count matching partners, not all stored
        // partners.
        return applyPageable(pageable, partners);
    }

    @Nonnull
    public Partner getPartnerRequired(@Nonnull final String pid) {
        return partnerRepository.requiredPartner(pid);
    }

    @Nullable
    public Partner getPartner(@Nonnull final String pid) {
        // Unlike getPartnerRequired this reads through the Database object, and the result may be
        // null.
        return db.getPartner(pid);
    }

    @Nullable
    public Partner createPartner(Partner partner) throws SQLException {
        db.addPartner(partner);
        // Re-reads by pid after the insert so the caller gets the partner as stored; the result
        // may be null.
        return db.getPartner(partner.getPid());
    }

    @Nullable
    public Partner updatePartner(Partner partner) throws SQLException {
        db.updPartner(partner);
        // Same re-read as in createPartner, returning the stored state after the update.
        return db.getPartner(partner.getPid());
    }

    @Nonnull
    private List<Partner> applyFilters(@Nonnull final PartnerSearchRequest searchRequest,
        @Nonnull final List<Partner> partners) {
        // Each filter passes every partner when its criterion is blank, so an empty request keeps
        // the whole list. Customer numbers match exactly, while id and alias match as
        // case-insensitive substrings; for example id "ab" keeps pids "XAB1" and "ab".
        return partners.stream()
            .filter(partner -> {
                if (StringUtils.isBlank(searchRequest.getCustomerNumber())) {
                    return true;
                }
                return Objects.equals(partner.getCustNo(), searchRequest.getCustomerNumber());
            })
            .filter(partner -> {
                if (StringUtils.isBlank(searchRequest.getId())) {
                    return true;
                }
                return partner.getPid().toLowerCase().contains(searchRequest.getId().toLowerCase());
            })
            .filter(p -> {
                if (StringUtils.isBlank(searchRequest.getCertificateAlias())) {
                    return true;
                }
                final var partnerCerts = p.getPartnerCerts();
                // anyMatch on an empty certificate list is false, so a partner without
                // certificates is dropped whenever an alias is searched.
                return partnerCerts.stream()
                    .anyMatch(pc -> pc.getKeyAlias() != null && searchRequest.getCertificateAlias() != null
                        && pc.getKeyAlias().toLowerCase().contains(searchRequest.getCertificateAlias().toLowerCase()));
            })
            .toList();
    }

    @Nonnull
    private List<Partner> applyPageable(Pageable pageable, List<Partner> partners) {
        // Sorting runs only when a Pageable is given and its Sort reports sorted; a non-null
        // Pageable must return a non-null Sort here.
        if (Objects.nonNull(pageable) && pageable.getSort()
            .isSorted()) {
            partners = partners.stream()
                .sorted(getComparator(pageable.getSort()))
                .collect(Collectors.toList());
        }

        // Offset defaults to 0 without a Pageable; toIntExact throws ArithmeticException for an
        // offset beyond int range.
        final int start = (int) Optional.ofNullable(pageable)
            .map(Pageable::getOffset)
            .map(Math::toIntExact)
            .orElse(0);
        final int pageSize = Optional.ofNullable(pageable)
            .map(Pageable::getSize)
            .orElse(DEFAULT_PAGE_SIZE);
        // a page beyond the last partner is empty
        if (start >= partners.size()) {
            return new ArrayList<>();
        }
        // Example: 450 partners, offset 400, size 200 gives end = min(600, 450) = 450, so the page
        // holds 50 entries; offset 450 hits the empty-list branch above.
        final int end = Math.min(start + pageSize, partners.size());

        // subList returns a view backed by the filtered or sorted list, not a copy.
        return partners.subList(start, end);
    }

    private Comparator<Partner> getComparator(@Nonnull final Sort sort) {
        Comparator<Partner> comparator = null;

        // Orders are chained in the given sequence: the first order decides, and later ones only
        // break ties.
        for (Order order : sort.getOrders()) {
            Comparator<Partner> fieldComparator;
            switch (order.getProperty()) {
                case "id":
                    fieldComparator = Comparator.comparing(Partner::getPid,
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                case "description":
                    fieldComparator = Comparator.comparing(Partner::getDescr,
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                case "customerNumber":
                    fieldComparator = Comparator.comparing(Partner::getCustNo,
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                    break;
                default:
                    // Any property other than id, description or customerNumber aborts the whole
                    // search with this exception.
                    throw new IllegalArgumentException("Unknown sort property: " + order.getProperty());
            }

            if (order.isDescending()) {
                fieldComparator = fieldComparator.reversed();
            }

            comparator = (comparator == null) ? fieldComparator : comparator.thenComparing(fieldComparator);
        }

        return comparator;
    }
}
