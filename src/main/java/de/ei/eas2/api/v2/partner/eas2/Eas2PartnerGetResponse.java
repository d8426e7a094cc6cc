/*
 * Output bean that adds id, customerNumber, a transport type and a pureHttp flag to the inherited
 * AS2 fields; all four are plain properties filled by the caller.
 */
package de.ei.eas2.api.v2.partner.eas2;

import de.ei.eas2.api.v2.partner.PartnerBase;

/**
 * An AS2 partner as returned by the REST API.
 */
public class Eas2PartnerGetResponse extends Eas2PartnerBase {

	private String id;
	private String customerNumber;
	/**
	 * Uses the transport enum of PartnerBase (HTTP, SMTP_MIME, SMTP_PGP), not the list enum of
	 * PartnerGetResponse.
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
