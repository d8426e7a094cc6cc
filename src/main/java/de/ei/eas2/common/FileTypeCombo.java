package de.ei.eas2.common;

/**
 * A file's name together with its content type; an unknown type is application/octet-stream.
 */
public class FileTypeCombo {
	private final String filename;
	private final String contentType;

	public FileTypeCombo(String filename, String contentType) {
		this.filename = filename;
		// A null or blank type becomes application/octet-stream, so getContentType never returns
		// null or blank.
		this.contentType = contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}
}
