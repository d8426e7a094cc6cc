/*
 * Unchecked exception carrying a summary message plus a map from field name to its error messages;
 * the one-argument constructor supplies an empty map, and the getter hands out that same map.
 */
package de.ei.eas2.rest.service.v2;

import java.util.HashMap;
import java.util.List;

public class ValidationException extends RuntimeException {

    private final HashMap<String, List<String>> validationErrors;

    public ValidationException(String message) {
        this(message, new HashMap<>());
    }

    public ValidationException(String message, HashMap<String, List<String>> validationErrors) {
        super(message);
        this.validationErrors = validationErrors;
    }

    public HashMap<String, List<String>> getValidationErrors() {
        return validationErrors;
    }
}
