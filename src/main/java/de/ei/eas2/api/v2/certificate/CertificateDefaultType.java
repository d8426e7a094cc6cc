package de.ei.eas2.api.v2.certificate;

/**
 * Which global default a private certificate becomes: the primary (1) or the secondary (2) one.
 */
public enum CertificateDefaultType {
	/**
	 * These numbers are persisted, so changing them breaks stored defaults; adding a constant
	 * needs a new number.
	 */
	DEFAULT(1), SECONDARY(2);

	private final int intType;

	CertificateDefaultType(int intType) {
		this.intType = intType;
	}

	/**
	 * The default number as stored in the DFLT1/DFLT2 columns.
	 */
	public int getIntType() {
		return intType;
	}
}
