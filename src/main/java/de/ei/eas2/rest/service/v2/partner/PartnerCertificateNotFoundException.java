/*
 * Unchecked exception whose message quotes the partner certificate alias not found.
 */
package de.ei.eas2.rest.service.v2.partner;

public class PartnerCertificateNotFoundException extends RuntimeException {

	public PartnerCertificateNotFoundException(String alias) {
		super("Partner Certificate '" + alias + "' not found.");
	}
}
