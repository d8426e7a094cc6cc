package de.ei.eas2.db;

/**
 * An object that stores the checksum of a received file.
 */
public interface ChecksumAware {

	void setChecksumAlgorithm(String checksumAlgorithm);

	/**
	 * Set together with the algorithm that produced the digest.
	 */
	void setChecksumDigest(String checksumDigest);
}
