/*
 * Output bean adding id, customerNumber, a transport type and a pureHttp flag to the inherited
 * connection fields, with no logic beyond getters and setters.
 */
package de.ei.eas2.api.v2.partner.http;

import de.ei.eas2.api.v2.partner.PartnerBase;

/**
 * An HTTP partner as returned by the REST API.
 */
public class HttpPartnerGetResponse extends HttpPartnerBase {

	private String id;
	private String customerNumber;
	/**
	 * Uses the PartnerBase transport enum rather than PartnerGetResponse.Type; the two enums have
	 * different constants.
	 */
	private PartnerBase.Type type;
	private Boolean pureHttp;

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

	public PartnerBase.Type getType() {
		return type;
	}

	public void setType(PartnerBase.Type type) {
		this.type = type;
	}

	public Boolean getPureHttp() {
		return pureHttp;
	}

	public void setPureHttp(Boolean pureHttp) {
		this.pureHttp = pureHttp;
	}
}
