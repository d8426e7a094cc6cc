/*
 * Carries a list of cipher names, stored once by the constructor in a final field and returned as
 * is by the getter.
 */
package de.ei.eas2.api.v2.certificate;

import java.util.List;

/**
 * Encryption ciphers selectable for partners.
 */
public class CertificateCiphersResponse {

	private final List<String> ciphers;

	public CertificateCiphersResponse(List<String> ciphers) {
		this.ciphers = ciphers;
	}

	public List<String> getCiphers() {
		return ciphers;
	}
}
