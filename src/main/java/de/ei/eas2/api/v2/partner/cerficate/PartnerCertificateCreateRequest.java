package de.ei.eas2.api.v2.partner.cerficate;

/**
 * JSON body for assigning a stored certificate to a partner from a point in time on; toUseFrom is
 * an ISO-8601 date-time with a zone, e.g. "2024-01-01T00:00Z".
 */
public class PartnerCertificateCreateRequest {

	private String alias;
	/**
	 * Bound as plain text with a zone or offset, e.g. "2024-01-01T00:00+01:00"; a bad value is
	 * only rejected when parsed.
	 */
	private String toUseFrom;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getToUseFrom() {
		return toUseFrom;
	}

	public void setToUseFrom(String toUseFrom) {
		this.toUseFrom = toUseFrom;
	}
}
