package de.ei.eas2.crypt.algo;

/**
 * Content encryption algorithms selectable for a partner, named as the constants of
 * org.bouncycastle.cms.CMSAlgorithm. The empty entry stands for the server default
 * (as2.encryption.cipher).
 */
public final class Ciphers {

	private static final String[] CIPHERS = {
			"", "DES_EDE3_CBC", "RC2_CBC", "AES128_CBC", "AES192_CBC", "AES256_CBC"
	};

	private Ciphers() {
	}

	public static String[] getCiphers() {
		// Returns a copy, so a caller writing into the array cannot change the list for others.
		return CIPHERS.clone();
	}
}
