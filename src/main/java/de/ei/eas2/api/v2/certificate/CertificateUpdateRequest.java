/*
 * Request bean whose four properties are all nullable objects, so an omitted JSON field stays null
 * and can be told apart from false or an empty string.
 */
package de.ei.eas2.api.v2.certificate;

/**
 * JSON body for changing a certificate's descriptive data and default flags.
 */
public class CertificateUpdateRequest {

	/**
	 * The two flags correspond to defaultFlag and secondaryDefault of CertificateGetResponse.
	 */
	private Boolean defaultFlag;
	private Boolean secondaryDefault;
	private String operatorEmail;
	private String description;

	public Boolean getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public Boolean getSecondaryDefault() {
		return secondaryDefault;
	}

	public void setSecondaryDefault(Boolean secondaryDefault) {
		this.secondaryDefault = secondaryDefault;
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
}
