/*
 * Spring MVC controller for certificate management under /v2/certificates. It lists and looks up
 * certificates, creates them from multipart uploads, generates key pairs, updates entries, sets a
 * default and deletes. It also serves public key, certification request and private key files as
 * downloads. Creation and key generation pass through CertificateValidationService first, which
 * throws before As2CertService is called. Every single-certificate answer goes through
 * mapToCertificateGetResponse, so all JSON results share one shape. The four algorithm listings
 * read from different sources but share RestUtils.filterAndPage for search and paging.
 */
package de.ei.eas2.rest.service.v2.certificate;

import de.ei.eas2.api.v2.certificate.CertificateCiphersResponse;
import de.ei.eas2.api.v2.certificate.CertificateCreateRequest;
import de.ei.eas2.api.v2.certificate.CertificateDefaultType;
import de.ei.eas2.api.v2.certificate.CertificateDigestAlgorithmsResponse;
import de.ei.eas2.api.v2.certificate.CertificateGeneratePrivateKeyRequest;
import de.ei.eas2.api.v2.certificate.CertificateGetResponse;
import de.ei.eas2.api.v2.certificate.CertificateSearchRequest;
import de.ei.eas2.api.v2.certificate.CertificateSignatureAlgorithmsResponse;
import de.ei.eas2.api.v2.certificate.CertificateSupportedAlgorithmsResponse;
import de.ei.eas2.api.v2.certificate.CertificateUpdateRequest;
import de.ei.eas2.api.v2.certificate.FulltextSearchRequest;
import de.ei.eas2.api.v2.certificate.PublicKeyFormat;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.crypt.Eas2Cert;
import de.ei.eas2.crypt.algo.Ciphers;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.As2CertService;
import de.ei.eas2.rest.service.v2.RestUtils;

import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/v2/certificates")
public class CertificateControllerV2 {

    public static final String REST_V2_CERTIFICATES = "/v2/certificates";
    private final As2CertService certificateService;
    private final CertificateValidationService validationService;

    public CertificateControllerV2(
            @Nonnull final As2CertService certificateService,
            @Nonnull final CertificateValidationService validationService) {
        this.certificateService = certificateService;
        this.validationService = validationService;
    }

    /**
     * Search criteria and paging are bound from query parameters onto the two objects and handed
     * unchanged to As2CertService; each returned entry is then mapped to the response shape.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public List<CertificateGetResponse> getCertificates(
            @Nullable final CertificateSearchRequest searchRequest,
            @Nullable final Pageable pageable) {
        return certificateService.getAs2Certs(searchRequest, pageable)
                .stream()
                .map(this::mapToCertificateGetResponse)
                .collect(Collectors.toList());
    }

    @GetMapping(value = "/supportedAlgorithms", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateSupportedAlgorithmsResponse getCertificateAlgorithms(
            @Nullable final FulltextSearchRequest searchRequest,
            @Nullable final Pageable pageable) {
        // This list comes from the validation service, which drops empty names, so it is exactly
        // the set that generatePrivateKey accepts.
        List<String> values = validationService.getSupportedAlgorithms();
        List<String> filteredAndPaged = RestUtils.filterAndPage(values, searchRequest, pageable);
        return new CertificateSupportedAlgorithmsResponse(filteredAndPaged);
    }

    @GetMapping(value = "/signatureAlgorithms", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateSignatureAlgorithmsResponse getSignatureAlgorithms(
            @Nullable final FulltextSearchRequest searchRequest,
            @Nullable final Pageable pageable) {
        // The raw SigAlgs array is listed as is, with any empty entries kept, so this list can
        // differ from /supportedAlgorithms.
        List<String> values = Arrays.stream(SigAlgs.getSignatureAlgorithms()).toList();
        List<String> filteredAndPaged = RestUtils.filterAndPage(values, searchRequest, pageable);
        return new CertificateSignatureAlgorithmsResponse(filteredAndPaged);
    }

    @GetMapping(value = "/digestAlgorithms", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateDigestAlgorithmsResponse getDigestAlgorithms(
            @Nullable final FulltextSearchRequest searchRequest,
            @Nullable final Pageable pageable) {
        // Digest names come from DeEnveloper.MICSpec; search and paging behave as for the other
        // listings.
        List<String> values = Arrays.stream(DeEnveloper.MICSpec.getDigestAlgorithms()).toList();
        List<String> filteredAndPaged = RestUtils.filterAndPage(values, searchRequest, pageable);
        return new CertificateDigestAlgorithmsResponse(filteredAndPaged);
    }

    @GetMapping(value = "/ciphers", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateCiphersResponse getCiphers(
            @Nullable final FulltextSearchRequest searchRequest,
            @Nullable final Pageable pageable) {
        List<String> values = Arrays.stream(Ciphers.getCiphers()).toList();
        List<String> filteredAndPaged = RestUtils.filterAndPage(values, searchRequest, pageable);
        return new CertificateCiphersResponse(filteredAndPaged);
    }

    @GetMapping(value = "/{alias}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateGetResponse getCertificate(@PathVariable("alias") String alias) {
        return mapToCertificateGetResponse(certificateService.getAs2CertRequired(alias));
    }

    /**
     * The request is bound from multipart form fields onto CertificateCreateRequest, so the data
     * part travels as an upload alongside plain fields.
     */
    @PostMapping(consumes = {"multipart/form-data"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public CertificateGetResponse createCertificate(@ModelAttribute CertificateCreateRequest createRequest) {
        As2Cert cert;
        // Only an explicit true selects the private path; false or a missing flag falls through to
        // the public path, so a client that omits privateFlag creates a public certificate.
        if (Boolean.TRUE.equals(createRequest.getPrivateFlag())) {
            // Validation throws ValidationException with per-field messages, so the service is
            // never reached with a blank or taken alias, a blank password or null data.
            this.validationService.validateCreatePrivateCertificate(createRequest);
            cert = certificateService.createPrivateAs2Cert(
                    createRequest.getAlias(),
                    createRequest.getData(),
                    createRequest.getPassword(),
                    createRequest.getOperatorEmail(),
                    createRequest.getDescription());
        } else {
            // The public path takes no password; certificateReply is passed on instead, and
            // validation lets an existing alias through when it is true.
            this.validationService.validateCreatePublicCertificate(createRequest);
            cert = certificateService.createPublicAs2Cert(
                    createRequest.getAlias(),
                    createRequest.getData(),
                    createRequest.getCertificateReply(),
                    createRequest.getOperatorEmail(),
                    createRequest.getDescription());
        }
        return mapToCertificateGetResponse(cert);
    }

    /**
     * The request is a JSON body, checked for alias, subject fields, country code, validity dates,
     * algorithm, key length and e-mails before the service is asked to generate the certificate.
     */
    @PostMapping(value = "/actions/generatePrivateKey", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateGetResponse generatePrivateKey(@RequestBody CertificateGeneratePrivateKeyRequest dto) {
        validationService.validateGeneratePrivateKey(dto);
        As2Cert cert = certificateService.generateNewPrivateCertificate(dto);
        return mapToCertificateGetResponse(cert);
    }

    /**
     * No validation step runs here; the update goes straight to the service, and its declared
     * SQLException is passed up.
     */
    @PutMapping(value = "/{alias}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateGetResponse updateCertificate(
            @PathVariable("alias") String alias,
            @RequestBody CertificateUpdateRequest updateRequest) throws SQLException {
        return mapToCertificateGetResponse(certificateService.updateAs2Cert(alias, updateRequest));
    }

    /**
     * type defaults to DEFAULT when the parameter is absent; the enum is converted to its integer
     * code before it reaches the service.
     */
    @PutMapping(value = "/{alias}/actions/setDefault", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public CertificateGetResponse setDefault(
            @PathVariable("alias") String alias,
            @RequestParam(defaultValue = "DEFAULT", required = false) CertificateDefaultType type) throws SQLException {
        return mapToCertificateGetResponse(certificateService.setDefault(alias, type.getIntType()));
    }

    @DeleteMapping(value = "/{alias}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public void deleteCertificate(@PathVariable("alias") String alias) {
        certificateService.deleteAs2Cert(alias);
    }

    /**
     * format defaults to PEM; PEM gets a .pem file typed application/x-pem-file, and every other
     * format gets .der typed application/octet-stream.
     */
    @GetMapping(value = "/{alias}/exportPublicKey", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<byte[]> exportPublicKey(
            @PathVariable("alias") String alias,
            @RequestParam(defaultValue = "PEM", required = false) PublicKeyFormat format) {
        String fileExtension;
        MediaType contentType;
        if (PublicKeyFormat.PEM == format) {
            fileExtension = "pem";
            contentType = MediaType.parseMediaType("application/x-pem-file");
        } else {
            fileExtension = "der";
            contentType = MediaType.APPLICATION_OCTET_STREAM;
        }

        // The service must return an array, not null, because its length sets Content-Length.
        byte[] bytes = certificateService.exportPublicKey(alias, format);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType);
        headers.setContentLength(bytes.length);
        // Spring writes this as a form-data Content-Disposition named "attachment", with the alias
        // plus the chosen extension as filename.
        headers.setContentDispositionFormData("attachment", alias + "." + fileExtension);

        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    @GetMapping(value = "/{alias}/certificationRequest", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<byte[]> getCertificationRequest(@PathVariable("alias") String alias) {
        // The certification request is always served as a .der file with application/octet-stream,
        // with no format choice as for the public key.
        byte[] bytes = certificateService.getCertificationRequest(alias);
        MediaType contentType = MediaType.APPLICATION_OCTET_STREAM;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType);
        headers.setContentLength(bytes.length);
        headers.setContentDispositionFormData("attachment", alias + ".der");
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * The password is the whole request body read as a plain string, not a JSON field, so a
     * JSON-quoted value keeps its quotes; the file is offered with a .ks extension.
     */
    @PostMapping(value = "/{alias}/exportPrivateKey", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<byte[]> exportPrivateKey(
            @PathVariable("alias") String alias,
            @RequestBody String password) {
        byte[] bytes = certificateService.exportPrivateKey(alias, password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentLength(bytes.length);
        headers.setContentDispositionFormData("attachment", alias + ".ks");
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * Builds the JSON view shared by every single-certificate endpoint. Stored flags are integers
     * and only the value 1 becomes true, so 0 or any other number reads as false.
     */
    @Nonnull
    private CertificateGetResponse mapToCertificateGetResponse(@Nonnull final As2Cert as2Cert) {
        CertificateGetResponse response = new CertificateGetResponse();
        response.setAlias(as2Cert.getAlias());
        response.setDescription(as2Cert.getCommentCert());
        response.setDefaultFlag(as2Cert.getDflt1() == 1);
        response.setSecondaryDefault(as2Cert.getDflt2() == 1);
        response.setOperatorEmail(as2Cert.getEmailOCert());
        response.setName(as2Cert.getName());
        response.setPrivateFlag(as2Cert.getPriv() == 1);

        // When no certificate object is attached, certInKeyStore is false and subject, issuer,
        // serial, status and validity fields keep whatever a new CertificateGetResponse starts
        // with.
        Eas2Cert cert = as2Cert.getCert();
        response.setCertInKeyStore(Objects.nonNull(cert));
        if (Objects.nonNull(cert)) {
            response.setSubject(cert.getSubject());
            response.setIssuer(cert.getIssuer());
            response.setSerialNumber(cert.getSerial());
            response.setExpired(cert.isExpired());
            response.setNotYetValid(cert.isNotYetValid());
            response.setNearlyExpired(cert.isNearlyExpired());
            response.setDuplicate(cert.isDuplicate());
            response.setValidFrom(covertDate(cert.getValidFrom()));
            response.setValidTo(covertDate(cert.getValidTo()));
        }
        return response;
    }

    /**
     * Formats with ISO_INSTANT, so the text is always UTC with a trailing Z and the original zone
     * is not kept; null stays null.
     */
    @Nullable
    private String covertDate(@Nullable final Date date) {
        return Optional.ofNullable(date)
                .map(Date::toInstant)
                .map(DateTimeFormatter.ISO_INSTANT::format)
                .orElse(null);
    }

}
