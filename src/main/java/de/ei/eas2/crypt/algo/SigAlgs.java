package de.ei.eas2.crypt.algo;

/**
 * Signature algorithms selectable for a partner and for generated certificates, as JCA/BouncyCastle
 * names. The empty entry stands for the server default (as2.signature.algorithm).
 */
public final class SigAlgs {

	private static final String[] SIGNATURE_ALGORITHMS = {
			"", "SHA1WITHRSA", "SHA224WITHRSA", "SHA256WITHRSA", "SHA384WITHRSA", "SHA512WITHRSA"
	};

	private SigAlgs() {
	}

	public static String[] getSignatureAlgorithms() {
		// Returns a copy, so a caller writing into the array cannot change the list seen by other
		// callers.
		return SIGNATURE_ALGORITHMS.clone();
	}
}
