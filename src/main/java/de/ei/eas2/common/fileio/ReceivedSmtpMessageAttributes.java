/*
 * Holds the To, Cc and Reply-To address lists of a message received by mail, besides the partner,
 * transaction and signer data it inherits.
 */
package de.ei.eas2.common.fileio;

import java.util.List;

/**
 * Attributes of a message received by mail, with its address lists.
 */
public class ReceivedSmtpMessageAttributes extends ReceivedMessageAttributes {

	/**
	 * Each field keeps the list passed to its setter.
	 */
	Iterable<String> toAddresses;
	Iterable<String> ccAddresses;
	Iterable<String> replyToAddresses;

	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public void setCcAddresses(List<String> ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public void setReplyToAddresses(List<String> replyToAddresses) {
		this.replyToAddresses = replyToAddresses;
	}
}
