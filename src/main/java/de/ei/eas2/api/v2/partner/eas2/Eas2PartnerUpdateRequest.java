package de.ei.eas2.api.v2.partner.eas2;

/**
 * JSON body for updating an AS2 partner; the id comes from the URL.
 */
public class Eas2PartnerUpdateRequest extends Eas2PartnerBase {
}
