package de.ei.eas2.api.v2.certificate;

/**
 * Query parameter "fulltext": a case-insensitive substring that list entries must contain.
 */
public class FulltextSearchRequest {

	/**
	 * Null when the parameter is absent; subclasses add field-specific criteria.
	 */
	private String fulltext;

	public String getFulltext() {
		return fulltext;
	}

	public void setFulltext(String fulltext) {
		this.fulltext = fulltext;
	}
}
