package de.ei.eas2.api.v2.certificate;

/**
 * Encoding of an exported public certificate: Base64 PEM text or binary DER.
 */
public enum PublicKeyFormat {
	PEM, DER;

	/**
	 * Applies when a request names no format; PEM is the text form.
	 */
	public static PublicKeyFormat getDefault() {
		return PEM;
	}
}
