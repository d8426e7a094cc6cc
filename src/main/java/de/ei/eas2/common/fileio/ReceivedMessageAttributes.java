package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

/**
 * What is known about a received message when its files are written: partner, transaction,
 * signer certificate and whether an MDN was requested.
 */
public class ReceivedMessageAttributes {

	/**
	 * Package-private fields, read directly by the savers in this package. All fields stay null or
	 * false until set.
	 */
	Partner partner;
	Transaction transaction;
	/** the signer certificate's serial number as the decoder gives it (decimal); only printed */
	String signCertSerialNumber;
	String signCertAlias;
	/**
	 * Whether the sender requested an MDN.
	 */
	boolean sendMDN;

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public void setSignCertSerialNumber(String signCertSerialNumber) {
		this.signCertSerialNumber = signCertSerialNumber;
	}

	public void setSignCertAlias(String signCertAlias) {
		this.signCertAlias = signCertAlias;
	}

	public void setSendMDN(boolean sendMDN) {
		this.sendMDN = sendMDN;
	}
}
