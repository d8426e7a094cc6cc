package de.ei.eas2.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Checks that the two halves of a key pair belong together by signing a test text with the
 * private key and verifying it with the public key.
 */
public class KeyPairTester {

	private static final byte[] TEST_DATA = "eas2 key pair test".getBytes(StandardCharsets.US_ASCII);

	private final KeyPair keyPair;

	public KeyPairTester(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	/**
	 * @throws KeysDontMatchException if a key is missing, the keys do not match, or the test
	 *                                signature cannot be made
	 */
	public void checkKeyPair() throws KeysDontMatchException {
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		if (publicKey == null || privateKey == null) {
			throw new KeysDontMatchException("Key pair is incomplete: a public or private key is missing.");
		}
		String keyAlg = privateKey.getAlgorithm();
		// RSA gives "SHA256withRSA" and DSA gives "SHA256withDSA". EC gives "SHA256withECDSA",
		// because the JCA names the EC signature ECDSA. An unknown name fails in getInstance and
		// ends as KeysDontMatchException.
		String sigAlg = "SHA256with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
		boolean verified;
		try {
			Signature signer = Signature.getInstance(sigAlg);
			signer.initSign(privateKey);
			signer.update(TEST_DATA);
			byte[] signature = signer.sign();

			// A fresh Signature object, so no state from signing carries over into verifying.
			Signature verifier = Signature.getInstance(sigAlg);
			verifier.initVerify(publicKey);
			verifier.update(TEST_DATA);
			try {
				verified = verifier.verify(signature);
			} catch (SignatureException e) {
				// a signature of another key size cannot even be parsed
				verified = false;
			}
		} catch (GeneralSecurityException e) {
			// Covers an unknown algorithm, a key the Signature rejects (e.g. a public key of
			// another algorithm than the private key) and a failed sign.
			throw new KeysDontMatchException("Key pair cannot be checked: " + e.getMessage(), e);
		}
		if (!verified) {
			throw new KeysDontMatchException("Private key does not match the public key of the certificate.");
		}
	}
}
