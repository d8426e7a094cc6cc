package de.ei.eas2.api.v2.error;

import java.util.List;
import java.util.Map;

/**
 * Error body of a rejected request: the summary plus the messages per request field,
 * {"error": "...", "validationErrors": {"alias": ["..."]}}.
 */
public class ValidationErrorResponse extends ErrorResponse {

	/**
	 * Keyed by request field name; one field can carry several messages, in list order.
	 */
	private final Map<String, List<String>> validationErrors;

	public ValidationErrorResponse(String error, Map<String, List<String>> validationErrors) {
		super(error);
		this.validationErrors = validationErrors;
	}

	public Map<String, List<String>> getValidationErrors() {
		return validationErrors;
	}
}
