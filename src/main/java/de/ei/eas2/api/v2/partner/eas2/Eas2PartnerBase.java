package de.ei.eas2.api.v2.partner.eas2;

import de.ei.eas2.api.v2.partner.PartnerGetResponse;
import de.ei.eas2.api.v2.partner.http.HttpPartnerBase;

/**
 * Fields of an AS2 partner: the HTTP fields plus the MDN settings.
 */
public abstract class Eas2PartnerBase extends HttpPartnerBase {

	/**
	 * Stored by position (0 to 3); with ASYNC the MDN is requested to mdnEmail.
	 */
	private PartnerGetResponse.AckMode ackMode;
	/**
	 * Primitive, so an omitted value binds as 0.
	 */
	private int mdnTimeout;
	private String mdnEmail;
	/**
	 * Boxed, so null means not given.
	 */
	private Boolean autoAck;

	public PartnerGetResponse.AckMode getAckMode() {
		return ackMode;
	}

	public void setAckMode(PartnerGetResponse.AckMode ackMode) {
		this.ackMode = ackMode;
	}

	public int getMdnTimeout() {
		return mdnTimeout;
	}

	public void setMdnTimeout(int mdnTimeout) {
		this.mdnTimeout = mdnTimeout;
	}

	/**
	 * Address an asynchronous MDN is requested to.
	 */
	public String getMdnEmail() {
		return mdnEmail;
	}

	public void setMdnEmail(String mdnEmail) {
		this.mdnEmail = mdnEmail;
	}

	public Boolean getAutoAck() {
		return autoAck;
	}

	public void setAutoAck(Boolean autoAck) {
		this.autoAck = autoAck;
	}
}
