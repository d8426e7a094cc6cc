/*
 * Query bean for listing certificates: it inherits the fulltext parameter from
 * FulltextSearchRequest and adds per-field criteria, each bound through its setter. Strings stay
 * null when their parameter is absent. The three flags are Boolean objects, so an absent parameter
 * can be told apart from an explicit false.
 */
package de.ei.eas2.api.v2.certificate;

/**
 * Query parameters for listing certificates. Every criterion is optional; a null flag does not
 * filter.
 */
public class CertificateSearchRequest extends FulltextSearchRequest {

	/**
	 * alias, name, operatorEmail and description correspond to the same-named fields of
	 * CertificateGetResponse.
	 */
	private String alias;
	private String name;
	private String operatorEmail;
	private String description;
	private String partnerId;
	/**
	 * The three flags match the primitive booleans privateFlag, defaultFlag and secondaryDefault
	 * of CertificateGetResponse.
	 */
	private Boolean privateFlag;
	private Boolean defaultFlag;
	private Boolean secondaryDefault;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperatorEmail() {
		return operatorEmail;
	}

	public void setOperatorEmail(String operatorEmail) {
		this.operatorEmail = operatorEmail;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Only certificates assigned to this partner id.
	 */
	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public Boolean isPrivateFlag() {
		return privateFlag;
	}

	public void setPrivateFlag(Boolean privateFlag) {
		this.privateFlag = privateFlag;
	}

	public Boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public Boolean isSecondaryDefault() {
		return secondaryDefault;
	}

	public void setSecondaryDefault(Boolean secondaryDefault) {
		this.secondaryDefault = secondaryDefault;
	}
}
