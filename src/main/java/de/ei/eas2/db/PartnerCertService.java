package de.ei.eas2.db;

import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateCreateRequest;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateGetResponse;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateUpdateRequest;
import de.ei.eas2.rest.service.v2.RestUtils;
import de.ei.eas2.rest.service.v2.partner.PartnerCertificateNotFoundException;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

@Service
public class PartnerCertService {

    private final PartnerCertRepository partnerCertRepository;
    private final PartnerService partnerService;
    private final As2CertService certificateService;

    /**
     * Read paths go through this Database instance, while writes go through the injected
     * repository.
     */
    private final Database db = new Database();

    public PartnerCertService(@Nonnull final PartnerCertRepository partnerCerRepository,
                              @Nonnull final PartnerService partnerService,
                              @Nonnull final As2CertService certificateService) {
        this.partnerCertRepository = partnerCerRepository;
        this.partnerService = partnerService;
        this.certificateService = certificateService;
    }

    /**
     * Create a new partner certificate.
     *
     * @param pid                      the needed partner id.
     * @param partnerCertificateCreate the data of the partner certificate.
     * @return the created partner certificate data.
     * @throws SQLException if an SQL exception occurs.
     */
    public PartnerCert create(@Nonnull String pid, @Nonnull PartnerCertificateCreateRequest partnerCertificateCreate) throws SQLException {
        // Fails if the partner does not exist; the stored id is taken from the partner object, not
        // from the argument.
        var partner = partnerService.getPartnerRequired(pid);

        // Fails if no AS2 certificate has this alias; its priv value 1 decides the private-key
        // flag.
        var as2Cert = certificateService.getAs2CertRequired(partnerCertificateCreate.getAlias());
        var partnerCert = new PartnerCert();
        partnerCert.setPartnerId(partner.getPid());
        partnerCert.setKeyAlias(partnerCertificateCreate.getAlias());
        partnerCert.setToUseFrom(RestUtils.convertToTimestamp(partnerCertificateCreate.getToUseFrom()));
        partnerCert.setPrivateKey(as2Cert.getPriv() == 1);
        return partnerCertRepository.save(partnerCert);
    }

    /**
     * Update a partner certificate.
     *
     * @param pid                      the needed partner id.
     * @param alias                    the needed certificate alias.
     * @param partnerCertificateUpdate the new to update certificate data.
     * @return the updated partner certificate data.
     * @throws SQLException if an SQL exception occurs.
     */
    public PartnerCert update(@Nonnull String pid, @Nonnull String alias, @Nonnull PartnerCertificateUpdateRequest partnerCertificateUpdate) throws SQLException {
        // Only non-global assignments can be found and updated here; just the start time changes.
        final var partnerCert = getPartnerCertRequired(pid, alias);
        partnerCert.setToUseFrom(RestUtils.convertToTimestamp(partnerCertificateUpdate.getToUseFrom()));
        return partnerCertRepository.save(partnerCert);
    }

    /**
     * Delete a partner certificate.
     *
     * @param partnerCert the partner certificate to delete.
     * @throws SQLException if an SQL exception occurs.
     */
    public void delete(@Nonnull final PartnerCert partnerCert) throws SQLException {
        partnerCertRepository.delete(partnerCert);
    }

    /**
     * Get all non-global partner certificates of a partner.
     *
     * @param partnerId the needed partner id.
     * @return all non-global partner certificates of a partner.
     */
    public List<PartnerCert> getPartnerCerts(@Nonnull final String partnerId) {
        // Global assignments are filtered out, so every lookup built on this ignores them.
        return db.getPartnerCerts(partnerId).stream()
                .filter(partnerCert -> !partnerCert.isGlobal())
                .toList();
    }

    /**
     * Get the partner certificate of a partner.
     *
     * @param partnerId the needed partner id.
     * @param alias     the needed certificate alias.
     * @return the partner certificate of a partner.
     */
    public PartnerCert getPartnerCertRequired(@Nonnull final String partnerId,
                                              @Nonnull final String alias) {
        final var partnerCerts = getPartnerCerts(partnerId);
        return getPartnerCertRequired(partnerCerts, alias);
    }

    /**
     * Get the partner certificate of a list partner certificates.
     *
     * @param partnerCerts the partner certificate list.
     * @param alias        the needed alias.
     * @return the partner certificate of a list partner certificates.
     */
    public PartnerCert getPartnerCertRequired(@Nonnull final List<PartnerCert> partnerCerts,
                                              @Nonnull final String alias) {
        // Matches the alias exactly and case-sensitively; when several match, the first in list
        // order wins.
        return partnerCerts.stream()
                .filter(pc -> pc.getKeyAlias().equals(alias))
                .findFirst()
                .orElseThrow(() -> new PartnerCertificateNotFoundException(alias));
    }

    /**
     * Check if a certificate alias is already assigned to a partner.
     *
     * @param alias     the needed certificate alias.
     * @param partnerId the needed partner id.
     * @return true if the certificate alias is already assigned to a partner, otherwise false.
     */
    public boolean isCertAlreadyAssigned(@Nonnull final String alias, @Nonnull final String partnerId) {
        // Global assignments with the same alias do not count as already assigned.
        final var partnerCerts = getPartnerCerts(partnerId);
        return partnerCerts.stream().anyMatch(partnerCert -> partnerCert.getKeyAlias().equals(alias));
    }

    /**
     * Map a single partner certificate to the response.
     *
     * @param partnerCert the partner certificate to map.
     * @return a single partner certificate mapped to the response.
     */
    public PartnerCertificateGetResponse toGetResponse(final PartnerCert partnerCert) {
        return new PartnerCertificateGetResponse(partnerCert.getKeyAlias(),
                RestUtils.convertToString(partnerCert.getToUseFrom()),
                partnerCert.isPrivateKey());
    }

}
