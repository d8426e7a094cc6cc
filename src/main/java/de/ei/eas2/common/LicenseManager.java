package de.ei.eas2.common;

/**
 * The licence of this installation. No licence is part of this code, so it grants nothing: no HTTP
 * or SMTP mode and no licence certificates. The server's own address comes from its settings.
 */
public class LicenseManager {

	/** an action that the licence does not allow */
	public static class LicenseViolationException extends Exception {
		private static final long serialVersionUID = 1L;

		public LicenseViolationException(String message) {
			super(message);
		}
	}

	public boolean isHttpModeAllowed() {
		// Both modes are refused, so any check made before a transfer answers false.
		return false;
	}

	/** AS2 over mail (S/MIME, PGP); not granted without a licence */
	public boolean isSmtpModeAllowed() {
		return false;
	}

	/** the alias of the licence's own certificate; none without a licence */
	public String getLicCertMyAlias() {
		// null here, as from getLicCertCcAlias, so callers must handle a missing alias.
		return null;
	}

	/** the alias of the licence's partner certificate; none without a licence */
	public String getLicCertCcAlias() {
		return null;
	}

	public String getMyIPAddress() {
		return PropertyReader.getConnHttpHost();
	}

	public int getMyPortNoHttp() {
		// A missing or non-numeric port setting makes parseInt throw NumberFormatException.
		return Integer.parseInt(PropertyReader.getConnHttpPort());
	}
}
