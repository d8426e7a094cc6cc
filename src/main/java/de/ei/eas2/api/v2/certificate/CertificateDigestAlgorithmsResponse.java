/*
 * Holds a list of digest algorithm names in a final field; the constructor stores the given list
 * and the getter returns that same reference.
 */
package de.ei.eas2.api.v2.certificate;

import java.util.List;

/**
 * MIC digest algorithms selectable for partners.
 */
public class CertificateDigestAlgorithmsResponse {

	private final List<String> digestAlgorithms;

	public CertificateDigestAlgorithmsResponse(List<String> digestAlgorithms) {
		this.digestAlgorithms = digestAlgorithms;
	}

	public List<String> getDigestAlgorithms() {
		return digestAlgorithms;
	}
}
