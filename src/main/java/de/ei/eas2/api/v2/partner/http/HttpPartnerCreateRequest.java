/*
 * Adds the partner's id and customerNumber to the connection and shared fields inherited from
 * HttpPartnerBase and PartnerBase.
 */
package de.ei.eas2.api.v2.partner.http;

/**
 * JSON body for creating an HTTP partner.
 */
public class HttpPartnerCreateRequest extends HttpPartnerBase {

	private String id;
	private String customerNumber;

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
}
