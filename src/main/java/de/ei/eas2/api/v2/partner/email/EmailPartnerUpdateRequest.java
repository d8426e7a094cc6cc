package de.ei.eas2.api.v2.partner.email;

/**
 * JSON body for updating a mail partner; the id comes from the URL.
 */
public class EmailPartnerUpdateRequest extends EmailPartnerBase {
}
