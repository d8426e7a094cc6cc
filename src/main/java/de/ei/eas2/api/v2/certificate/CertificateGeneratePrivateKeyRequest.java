package de.ei.eas2.api.v2.certificate;

/**
 * JSON body for generating a key pair with a self-signed certificate. The subject is built from
 * commonName, organization, countryCode and email; validFrom and validTo are ISO-8601 date-times
 * with a zone, e.g. "2024-01-01T00:00Z".
 */
public class CertificateGeneratePrivateKeyRequest {

	private String alias;
	private String commonName;
	private String organization;
	private String countryCode;
	private String email;
	/**
	 * Bound as plain text, so a malformed date is not rejected by JSON binding and must be checked
	 * when parsed.
	 */
	private String validFrom;
	/**
	 * Same format as validFrom, e.g. "2025-01-01T00:00Z".
	 */
	private String validTo;
	private String algorithm;
	/**
	 * Boxed, so an omitted keyLength arrives as null rather than 0.
	 */
	private Integer keyLength;
	private String operatorEmail;
	private String description;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	/**
	 * Signature algorithm of the certificate, one of SigAlgs.
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public Integer getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(Integer keyLength) {
		this.keyLength = keyLength;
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
