package de.ei.eas2.api.v2.partner;

/**
 * A partner in the partner list, with the enums that the partner DTOs share.
 */
public class PartnerGetResponse {

	/**
	 * Kind of partner in the list: mail (S/MIME or PGP), AS2, or plain HTTP.
	 */
	public enum Type {
		/**
		 * Coarser for mail, where S/MIME and PGP both become EMAIL, but finer for HTTP, where AS2
		 * and plain HTTP are told apart.
		 */
		EMAIL, AS2, HTTP
	}

	/**
	 * Directions the partner is enabled for (stored as 0 to 3 in this order).
	 */
	public enum Status {
		/**
		 * Stored by position, so new constants go at the end; reordering changes the meaning of
		 * stored rows.
		 */
		INACTIVE, BOTH, SEND, RECEIVE
	}

	/**
	 * How an MDN is requested (stored as 0 to 3 in this order).
	 */
	public enum AckMode {
		/**
		 * Stored by position as well; only append, never reorder.
		 */
		NONE, SYNC, ASYNC, MAIL
	}

	private String id;
	private String customerNumber;
	private String description;
	private Type type;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
