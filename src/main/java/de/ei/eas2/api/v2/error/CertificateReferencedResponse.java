package de.ei.eas2.api.v2.error;

import java.util.List;

/**
 * Error body when a certificate is still used by partners:
 * {"referencedPartners": [{"id": "...", "customerNumber": "..."}]}.
 */
public class CertificateReferencedResponse {

	/**
	 * A partner that references the certificate.
	 */
	public record PartnerData(String id, String customerNumber) {
	}

	/**
	 * One entry per referencing partner; the list is stored as passed, without a copy.
	 */
	private final List<PartnerData> referencedPartners;

	public CertificateReferencedResponse(List<PartnerData> referencedPartners) {
		this.referencedPartners = referencedPartners;
	}

	public List<PartnerData> getReferencedPartners() {
		return referencedPartners;
	}
}
