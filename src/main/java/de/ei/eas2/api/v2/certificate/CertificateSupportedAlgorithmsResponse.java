/*
 * Wraps a list of algorithm names stored once by the constructor; the getter hands back the stored
 * reference itself.
 */
package de.ei.eas2.api.v2.certificate;

import java.util.List;

/**
 * Signature algorithms accepted for key generation.
 */
public class CertificateSupportedAlgorithmsResponse {

	private final List<String> algorithms;

	public CertificateSupportedAlgorithmsResponse(List<String> algorithms) {
		this.algorithms = algorithms;
	}

	public List<String> getAlgorithms() {
		return algorithms;
	}
}
