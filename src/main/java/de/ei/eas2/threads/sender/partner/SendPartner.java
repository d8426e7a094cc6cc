package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.db.Partner;

/**
 * The partner an outgoing item goes to.
 */
public class SendPartner {

	private final Partner partner;

	/**
	 * Sender may pass a blank Partner when the transaction has none.
	 */
	public SendPartner(Partner partner) {
		this.partner = partner;
	}

	public Partner getPartner() {
		return partner;
	}
}
