/*
 * Adds the partner's id and customerNumber to the mail fields inherited from EmailPartnerBase and
 * PartnerBase.
 */
package de.ei.eas2.api.v2.partner.email;

/**
 * JSON body for creating a mail partner.
 */
public class EmailPartnerCreateRequest extends EmailPartnerBase {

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
