package de.ei.eas2.api.v2.partner.http;

/**
 * JSON body for updating an HTTP partner; the id comes from the URL.
 */
public class HttpPartnerUpdateRequest extends HttpPartnerBase {
}
