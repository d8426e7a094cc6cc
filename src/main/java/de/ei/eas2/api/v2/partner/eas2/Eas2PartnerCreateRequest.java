/*
 * Adds the partner's id and customerNumber to the AS2 and connection fields inherited through
 * Eas2PartnerBase and HttpPartnerBase.
 */
package de.ei.eas2.api.v2.partner.eas2;

/**
 * JSON body for creating an AS2 partner.
 */
public class Eas2PartnerCreateRequest extends Eas2PartnerBase {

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
