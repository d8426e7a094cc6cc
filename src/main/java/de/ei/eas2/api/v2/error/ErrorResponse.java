package de.ei.eas2.api.v2.error;

/**
 * Error body of a failed REST call: {"error": "..."}.
 */
public class ErrorResponse {

	/**
	 * Set once in the constructor; subclasses add detail next to this field.
	 */
	private final String error;

	public ErrorResponse(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
