/*
 * Bean of three optional string criteria bound from the query string; each stays null when its
 * parameter is absent.
 */
package de.ei.eas2.api.v2.partner;

/**
 * Query parameters for listing partners; all are optional.
 */
public class PartnerSearchRequest {

	private String id;
	private String customerNumber;
	/**
	 * Selects partners by a certificate's alias, the same key as the alias of
	 * CertificateGetResponse.
	 */
	private String certificateAlias;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}
}
