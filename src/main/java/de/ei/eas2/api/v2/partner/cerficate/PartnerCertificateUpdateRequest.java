package de.ei.eas2.api.v2.partner.cerficate;

/**
 * JSON body for changing when a partner's certificate comes into use (ISO-8601 with a zone).
 */
public class PartnerCertificateUpdateRequest {

	/**
	 * Same zoned format as on creation, e.g. "2024-01-01T00:00Z".
	 */
	private String toUseFrom;

	public String getToUseFrom() {
		return toUseFrom;
	}

	public void setToUseFrom(String toUseFrom) {
		this.toUseFrom = toUseFrom;
	}
}
