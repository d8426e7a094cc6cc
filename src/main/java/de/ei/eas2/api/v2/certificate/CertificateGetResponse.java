/*
 * Mutable output bean for one stored certificate: every field has a plain getter and setter with
 * no checks or derived values, so whoever fills it decides which fields are set. A freshly built
 * instance reads false for every boolean and null for every string until a setter runs. Leaving
 * subject through duplicate unset therefore yields those defaults in the output rather than an
 * error.
 */
package de.ei.eas2.api.v2.certificate;

/**
 * A certificate as returned by the REST API. The certificate details (subject to duplicate) are
 * only set when certInKeyStore is true; validFrom and validTo are ISO-8601 instants in UTC.
 */
public class CertificateGetResponse {

	/**
	 * Identifies the certificate; partner assignment requests and the certificateAlias partner
	 * filter refer to certificates by this same alias.
	 */
	private String alias;
	private String name;
	private String description;
	private String operatorEmail;
	/**
	 * privateFlag, defaultFlag and secondaryDefault mirror the three Boolean filters of
	 * CertificateSearchRequest but are primitive here, so in output they read false when unset and
	 * are never null.
	 */
	private boolean privateFlag;
	private boolean defaultFlag;
	private boolean secondaryDefault;
	private boolean certInKeyStore;
	private String subject;
	private String issuer;
	private String serialNumber;
	/**
	 * Kept as text rather than a time type, so the ISO-8601 form is produced by whoever calls the
	 * setter, not by this class.
	 */
	private String validFrom;
	private String validTo;
	/**
	 * expired, notYetValid and nearlyExpired are independent flags; this class neither links them
	 * to each other nor derives them from validFrom and validTo.
	 */
	private boolean expired;
	private boolean notYetValid;
	private boolean nearlyExpired;
	private boolean duplicate;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOperatorEmail() {
		return operatorEmail;
	}

	public void setOperatorEmail(String operatorEmail) {
		this.operatorEmail = operatorEmail;
	}

	public boolean isPrivateFlag() {
		return privateFlag;
	}

	public void setPrivateFlag(boolean privateFlag) {
		this.privateFlag = privateFlag;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public boolean isSecondaryDefault() {
		return secondaryDefault;
	}

	public void setSecondaryDefault(boolean secondaryDefault) {
		this.secondaryDefault = secondaryDefault;
	}

	public boolean isCertInKeyStore() {
		return certInKeyStore;
	}

	public void setCertInKeyStore(boolean certInKeyStore) {
		this.certInKeyStore = certInKeyStore;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isNotYetValid() {
		return notYetValid;
	}

	public void setNotYetValid(boolean notYetValid) {
		this.notYetValid = notYetValid;
	}

	public boolean isNearlyExpired() {
		return nearlyExpired;
	}

	public void setNearlyExpired(boolean nearlyExpired) {
		this.nearlyExpired = nearlyExpired;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
}
