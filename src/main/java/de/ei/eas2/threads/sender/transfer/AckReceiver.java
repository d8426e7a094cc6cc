package de.ei.eas2.threads.sender.transfer;

/**
 * Reads the partner's answer to a transfer and records it on the transaction.
 */
public abstract class AckReceiver {

	/** reads the answer; throws when there is none or the partner refused the item */
	public abstract void receiveAck() throws Exception;
}
