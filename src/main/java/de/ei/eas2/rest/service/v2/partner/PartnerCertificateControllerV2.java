package de.ei.eas2.rest.service.v2.partner;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateCreateRequest;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateGetResponse;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateUpdateRequest;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.db.PartnerCertService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * API v2 controller for the partner certificate endpoints.
 */
@Controller
@RequestMapping("/v2/partners/{pid}/certificates")
public class PartnerCertificateControllerV2 {
	public static final String REST_V2_PARTNERS_CERTIFICATES = "/v2/partners/{pid}/certificates";

	/**
	 * Checks request bodies before anything is passed to partnerCertService.
	 */
	private final PartnerCertificateValidationService validationService;
	private final PartnerCertService partnerCertService;

	/**
	 * Constructor.
	 *
	 * @param partnerCertificateValidationService The partner certificate validation service.
	 * @param partnerCertService                  The partner certificate service.
	 */
	@Autowired
	public PartnerCertificateControllerV2(@Nonnull final PartnerCertificateValidationService partnerCertificateValidationService,
	                                      @Nonnull final PartnerCertService partnerCertService) {
		this.validationService = partnerCertificateValidationService;
		this.partnerCertService = partnerCertService;
	}

	/**
	 * Returns a list of the certificate configurations for a given partner id.
	 *
	 * @param pid The partner id.
	 * @return Information about all configured certificates for a given partner id.
	 */
	@GetMapping(produces = APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public List<PartnerCertificateGetResponse> getPartnerCertificates(@PathVariable("pid") String pid) {
		// An unknown or certificate-less partner id yields whatever list the service returns; it
		// is mapped item by item, so an empty list gives an empty JSON array.
		List<PartnerCert> partnerCerts = partnerCertService.getPartnerCerts(pid);
		return partnerCerts.stream().map(partnerCertService::toGetResponse).toList();
	}

	/**
	 * Returns the certificate configuration for a given partner id and alias.
	 *
	 * @param pid   The partner id.
	 * @param alias The certificate alias.
	 * @return Information about the certificate for a given partner id and certificate alias
	 */
	@GetMapping(produces = APPLICATION_JSON_VALUE, value = "/{alias}")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public PartnerCertificateGetResponse getPartnerCertificate(@PathVariable("pid") String pid,
	                                                           @PathVariable("alias") String alias) {
		// The lookup by partner id and alias comes before any mapping, so a missing alias never
		// reaches toGetResponse.
		PartnerCert partnerCert = partnerCertService.getPartnerCertRequired(pid, alias);
		return partnerCertService.toGetResponse(partnerCert);
	}

	/**
	 * Create the given certificate configuration, if it has not been configured
	 *
	 * @param pid           The partner id.
	 * @param createRequest The information about the certificate that should be created.
	 * @return The created certificate.
	 * @throws SQLException If the creation fails
	 */
	@PostMapping
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public PartnerCertificateGetResponse createPartnerCertificate(@PathVariable("pid") String pid,
	                                                              @RequestBody PartnerCertificateCreateRequest createRequest) throws SQLException, IOException {
		// Validation runs before create, so an invalid body or a duplicate alias for this partner
		// is rejected before anything is written.
		validationService.validate(createRequest, pid);
		// The response is built from the saved entity rather than the request, so it shows what
		// was actually stored.
		PartnerCert saved = partnerCertService.create(pid, createRequest);
		return partnerCertService.toGetResponse(saved);
	}

	/**
	 * Update the given certificate.
	 *
	 * @param pid           The partner id.
	 * @param alias         The unique certificate alias
	 * @param updateRequest The information about the certificate.
	 * @return The updated certificate.
	 * @throws SQLException If the update fails
	 */
	@PutMapping(
			value = "/{alias}",
			produces = APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public PartnerCertificateGetResponse updatePartnerCertificate(@PathVariable("pid") String pid,
	                                                              @PathVariable("alias") String alias,
	                                                              @RequestBody PartnerCertificateUpdateRequest updateRequest) throws SQLException, IOException {
		// Only the body is checked here, and only its toUseFrom; whether pid and alias exist is
		// left to update.
		validationService.validate(updateRequest);
		PartnerCert updated = partnerCertService.update(pid, alias, updateRequest);
		return partnerCertService.toGetResponse(updated);
	}

	/**
	 * Deletes the given certificate
	 *
	 * @param pid   The partner id.
	 * @param alias The unique certificate alias
	 * @throws SQLException If the deletion fails
	 */
	@DeleteMapping(value = "/{alias}", produces = APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public void deletePartnerCertificate(@PathVariable("pid") String pid, @PathVariable("alias") String alias) throws SQLException {
		// The certificate is loaded first so delete receives the stored entity instead of raw ids;
		// an unknown alias ends at this lookup.
		PartnerCert partnerCert = partnerCertService.getPartnerCertRequired(pid, alias);
		partnerCertService.delete(partnerCert);
	}
}
