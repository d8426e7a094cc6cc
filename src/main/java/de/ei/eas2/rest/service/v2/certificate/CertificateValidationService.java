/*
 * Checks certificate create and key-generation requests before As2CertService acts on them. A null
 * request throws at once with only a general message. Otherwise each field is checked even after
 * an earlier one fails, localized messages are gathered per field name, and one
 * ValidationException carrying that map is thrown if anything was found. Messages come from a
 * MessageFactory built with the configured language, and alias uniqueness is checked with a
 * Database lookup.
 */
package de.ei.eas2.rest.service.v2.certificate;

import de.ei.eas2.api.v2.certificate.CertificateCreateRequest;
import de.ei.eas2.api.v2.certificate.CertificateGeneratePrivateKeyRequest;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.rest.service.v2.RestUtils;
import de.ei.eas2.rest.service.v2.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CertificateValidationService {

    /**
     * Built once with the language read at construction; every message key below is resolved
     * through it.
     */
    private final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    private final Database db = new Database();

    public void validateGeneratePrivateKey(@Nullable final CertificateGeneratePrivateKeyRequest dto) {
        if (Objects.isNull(dto)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorGeneratePrivateKeyNull"));
        }

        HashMap<String, List<String>> errors = new HashMap<>();

        // Blank aliases, whitespace-only included, are rejected without a lookup; otherwise a
        // certificate already stored under that alias is an error.
        if (StringUtils.isBlank(dto.getAlias())) {
            addError("alias", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        } else {
            As2Cert cert = db.getAs2Cert(dto.getAlias());
            if (Objects.nonNull(cert)) {
                addError("alias", "Rest.Certificate.ErrorAlreadyExists", errors);
            }
        }

        // At least one subject part must be given; when all four are empty the error is filed
        // under commonName alone.
        if (StringUtils.isEmpty(dto.getCommonName())
                && StringUtils.isEmpty(dto.getOrganization())
                && StringUtils.isEmpty(dto.getCountryCode())
                && StringUtils.isEmpty(dto.getEmail())) {

            addError("commonName", "Gui.ButtonsCerts.Error.MandatoryFields", errors);
        }
        // The code must equal one of the two-letter ISO 3166 codes from Locale, which are
        // uppercase, so "DE" passes and "de" fails.
        if (StringUtils.isNotEmpty(dto.getCountryCode())
                && Arrays.stream(Locale.getISOCountries()).noneMatch(val -> val.equals(dto.getCountryCode()))) {

            addError("countryCode", "Rest.Certificate.CountryCodeInvalid", errors);
        }
        // A missing value gives null and an error entry; a present but unparseable value makes
        // convertToDate throw DateTimeParseException out of this method.
        Date validFrom = RestUtils.convertToDate(dto.getValidFrom());
        if (Objects.isNull(validFrom)) {
            addError("validFrom", "Rest.Certificate.ErrorValidFrom", errors);
        }

        Date validTo = RestUtils.convertToDate(dto.getValidTo());
        if (Objects.isNull(validTo)) {
            addError("validTo", "Rest.Certificate.ErrorValidTo", errors);
        }

        // Checked only when both dates parsed; equal instants pass because after is strict.
        if (validFrom != null && validTo != null && validFrom.after(validTo)) {
            addError("validTo", "Rest.Certificate.ErrorValidToInvalid", errors);
        }

        if (StringUtils.isEmpty(dto.getAlgorithm())) {
            addError("algorithm", "Rest.Certificate.ErrorNullAlgorithm", errors);
        } else {
            // Matching is exact and case-sensitive against the same list that /supportedAlgorithms
            // serves.
            if (!getSupportedAlgorithms().contains(dto.getAlgorithm())) {
                addError("algorithm", "Rest.Certificate.ErrorInvalidAlgorithm", errors);
            }
        }

        if (Objects.isNull(dto.getKeyLength())) {
            addError("keyLength", "Rest.Certificate.ErrorNullKeyLength", errors);
        } else {
            // The boxed array lets Objects.equals compare against the Integer from the request; a
            // value such as 3072 is rejected.
            Integer[] supportedKeyLengths = {1024, 2048, 4096};
            if (Arrays.stream(supportedKeyLengths).noneMatch(s -> Objects.equals(s, dto.getKeyLength()))) {
                addError("keyLength", "Rest.Certificate.ErrorInvalidKeyLength", errors);
            }
        }

        // Both addresses are optional here: empty passes, and anything else must match the e-mail
        // pattern.
        if (!RestUtils.validateEmail(dto.getEmail(), false)) {
            addError("email", "Gui.ButtonsCerts.Error.MailAddress", errors);
        }

        if (!RestUtils.validateEmail(dto.getOperatorEmail(), false)) {
            addError("operatorEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);
        }

        // All field checks have run by this point, so the client receives every problem in one
        // response.
        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorCreateCertificate"), errors);
        }
    }

    /**
     * Drops empty names from SigAlgs; this list is both the accepted set for key generation and
     * the content of /supportedAlgorithms.
     */
    public List<String> getSupportedAlgorithms() {
        return Arrays.stream(SigAlgs.getSignatureAlgorithms())
                .filter(algo -> !algo.isEmpty())
                .toList();
    }

    public void validateCreatePrivateCertificate(@Nullable final CertificateCreateRequest createRequest) {
        if (Objects.isNull(createRequest)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorNullCertificate"));
        }

        HashMap<String, List<String>> errors = new HashMap<>();

        // Same alias rule as for key generation; a blank password is also rejected, while data is
        // only checked for null.
        if (StringUtils.isBlank(createRequest.getAlias())) {
            addError("alias", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        } else {
            As2Cert cert = db.getAs2Cert(createRequest.getAlias());
            if (Objects.nonNull(cert)) {
                addError("alias", "Rest.Certificate.ErrorAlreadyExists", errors);
            }
        }
        if (StringUtils.isBlank(createRequest.getPassword())) {
            addError("password", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        }
        if (Objects.isNull(createRequest.getData())) {
            addError("data", "Rest.Certificate.ErrorNullCertificate", errors);
        }
        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorCreateCertificate"), errors);
        }
    }

    public void validateCreatePublicCertificate(@Nullable final CertificateCreateRequest createRequest) {
        if (Objects.isNull(createRequest)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorNullCertificate"));
        }

        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(createRequest.getData())) {
            addError("data", "Rest.Certificate.ErrorNullCertificate", errors);
        }
        if (StringUtils.isBlank(createRequest.getAlias())) {
            addError("alias", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        } else {
            // When the upload is marked as a certificate reply, an existing alias is allowed and
            // the duplicate lookup is skipped; otherwise it behaves as on the private path.
            if (!Boolean.TRUE.equals(createRequest.getCertificateReply())) {
                As2Cert cert = db.getAs2Cert(createRequest.getAlias());
                if (Objects.nonNull(cert)) {
                    addError("alias", "Rest.Certificate.ErrorAlreadyExists", errors);
                }
            }
        }
        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Certificate.ErrorCreateCertificate"), errors);
        }
    }

    /**
     * Messages are resolved when added; a repeated key appends to the same list, so one field can
     * carry several messages.
     */
    private void addError(@Nonnull final String key, @Nonnull final String error, @Nonnull final HashMap<String, List<String>> errorMap) {
        errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(msg.getString(error));
    }
}
