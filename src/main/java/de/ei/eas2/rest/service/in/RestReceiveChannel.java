package de.ei.eas2.rest.service.in;

/**
 * The REST interfaces that received files are fetched from, with their columns in TRANSACTION.
 */
public enum RestReceiveChannel {
	PRIMARY, SECONDARY, TERTIARY, QUATERNARY;

	/** the column that marks a transaction as using this channel */
	public String getUsedFieldName() {
		// Column names derive from the constant name, e.g. SECONDARY gives SECONDARY_REST_USED;
		// renaming a constant renames its columns.
		return name() + "_REST_USED";
	}

	/** the column that holds the delivery state of this channel */
	public String getDeliveredFieldName() {
		return name() + "_REST_DELIVERED";
	}
}
