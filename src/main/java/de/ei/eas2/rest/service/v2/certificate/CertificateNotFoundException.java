/*
 * Unchecked exception whose message names the certificate alias that was not found.
 */
package de.ei.eas2.rest.service.v2.certificate;

public class CertificateNotFoundException extends RuntimeException {
    public CertificateNotFoundException(String alias) {
        super("Certificate '" + alias + "' not found.");
    }
}
