package de.ei.eas2.api.v2.partner.cerficate;

/**
 * A certificate assigned to a partner: its alias, the instant it is used from (ISO-8601 in UTC,
 * may be null) and whether it holds a private key.
 */
public class PartnerCertificateGetResponse {

	private final String alias;
	/**
	 * UTC instant text, or null when no start time is set.
	 */
	private final String toUseFrom;
	/**
	 * True when the assigned certificate holds a private key.
	 */
	private final boolean privateKey;

	public PartnerCertificateGetResponse(String alias, String toUseFrom, boolean privateKey) {
		this.alias = alias;
		this.toUseFrom = toUseFrom;
		this.privateKey = privateKey;
	}

	public String getAlias() {
		return alias;
	}

	public String getToUseFrom() {
		return toUseFrom;
	}

	public boolean isPrivateKey() {
		return privateKey;
	}
}
