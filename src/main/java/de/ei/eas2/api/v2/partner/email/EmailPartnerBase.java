package de.ei.eas2.api.v2.partner.email;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.PartnerGetResponse;

/**
 * Fields of a partner reached by mail (S/MIME or PGP).
 */
public abstract class EmailPartnerBase extends PartnerBase {

	/**
	 * When a receipt mail is sent (stored as 0 to 2 in this order).
	 */
	public enum EmailReceiptMode {
		/**
		 * Stored by position (0 to 2); only append new constants, never reorder.
		 */
		NEVER, ON_REQUEST, ALWAYS
	}

	/**
	 * The same MDN fields as on AS2 partners, declared again because mail partners do not extend
	 * HttpPartnerBase.
	 */
	private PartnerGetResponse.AckMode ackMode;
	/**
	 * Primitive, so an omitted timeout binds as 0, not null.
	 */
	private int mdnTimeout;
	private String mdnEmail;
	private String emailServer;
	private String emailReceiptText;
	/**
	 * Null when the JSON body omits it, unlike the primitive mdnTimeout.
	 */
	private EmailReceiptMode emailReceiptMode;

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
	 * Address the MDN is requested to.
	 */
	public String getMdnEmail() {
		return mdnEmail;
	}

	public void setMdnEmail(String mdnEmail) {
		this.mdnEmail = mdnEmail;
	}

	/**
	 * Id of the mail server used for this partner; empty for the default one.
	 */
	public String getEmailServer() {
		return emailServer;
	}

	public void setEmailServer(String emailServer) {
		this.emailServer = emailServer;
	}

	public String getEmailReceiptText() {
		return emailReceiptText;
	}

	public void setEmailReceiptText(String emailReceiptText) {
		this.emailReceiptText = emailReceiptText;
	}

	public EmailReceiptMode getEmailReceiptMode() {
		return emailReceiptMode;
	}

	public void setEmailReceiptMode(EmailReceiptMode emailReceiptMode) {
		this.emailReceiptMode = emailReceiptMode;
	}
}
