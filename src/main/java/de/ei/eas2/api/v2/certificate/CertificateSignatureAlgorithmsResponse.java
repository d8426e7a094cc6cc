/*
 * Holds a list of signature algorithm names in a final field; the constructor stores the given
 * list and the getter returns that same reference.
 */
package de.ei.eas2.api.v2.certificate;

import java.util.List;

/**
 * Signature algorithms selectable for partners.
 */
public class CertificateSignatureAlgorithmsResponse {

	private final List<String> signatureAlgorithms;

	public CertificateSignatureAlgorithmsResponse(List<String> signatureAlgorithms) {
		this.signatureAlgorithms = signatureAlgorithms;
	}

	public List<String> getSignatureAlgorithms() {
		return signatureAlgorithms;
	}
}
