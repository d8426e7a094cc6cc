/*
 * Exposes partner records over REST under /v2/partners: a generic search listing, a delete by id,
 * and typed read, create and update endpoints for e-mail, HTTP and AS2 partners. Each write
 * validates its request through PartnerValidationService, turns it into a Partner with one shared
 * ModelMapper, and passes that Partner to PartnerService. Creates map the request onto a new
 * Partner. Updates load the stored Partner by id and overlay the request onto that same instance.
 * The Partner the service returns is mapped back into the matching response type, and a null
 * result becomes a RuntimeException. Private helpers translate between the integer codes kept on
 * Partner and the enums, booleans and interface-name lists used by the API types.
 */
package de.ei.eas2.rest.service.v2.partner;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.PartnerGetResponse;
import de.ei.eas2.api.v2.partner.PartnerSearchRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerBase;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerCreateRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerGetResponse;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerBase;
import de.ei.eas2.api.v2.partner.email.EmailPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerGetResponse;
import de.ei.eas2.api.v2.partner.email.EmailPartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerBase;
import de.ei.eas2.api.v2.partner.http.HttpPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerGetResponse;
import de.ei.eas2.api.v2.partner.http.HttpPartnerUpdateRequest;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring MVC controller. It has no mutable state beyond the mapper built once in the constructor,
 * so every handler reads the same type maps.
 */
@Controller
@RequestMapping("/v2/partners")
public class PartnerControllerV2 {
    /**
     * Holds the same text as the class-level mapping, but the annotation above uses its own
     * literal rather than this constant.
     */
    public static final String REST_V2_PARTNERS = "/v2/partners";
    /**
     * Suffix for the e-mail endpoints, so creating an e-mail partner is POST /v2/partners/email
     * and reading one is GET /v2/partners/email/{id}.
     */
    public static final String URL_EMAIL = "/email";
    public static final String URL_HTTP = "/http";
    /**
     * Suffix for the endpoints that use the Eas2 request and response types.
     */
    public static final String URL_AS2 = "/as2";

    /**
     * Persistence gateway. Every handler ends in one of its get, create, update or delete calls.
     */
    private final PartnerService partnerService;
    /**
     * Called before any mapping in the create and update handlers, so a request that fails
     * validation never becomes a Partner.
     */
    private final PartnerValidationService validationService;
    /**
     * Holds all request-to-Partner and Partner-to-response type maps. It is configured once and
     * then only used for mapping.
     */
    private final ModelMapper modelMapper;

    /**
     * Both collaborators are injected. The mapper is not injected but built here, so its
     * configuration lives entirely in this class.
     */
    @Autowired
    public PartnerControllerV2(@Nonnull final PartnerService partnerService,
                               @Nonnull final PartnerValidationService validationService) {
        this.partnerService = partnerService;
        this.validationService = validationService;
        // Builds and registers every type map before any handler can run. All later mapping calls
        // look up these registered maps by source and destination class.
        this.modelMapper = getModelMapper();
    }

    /**
     * Returns search results in the generic PartnerGetResponse shape rather than a type-specific
     * one. The partner kind is derived per row by the converter registered in
     * addPartnerToResponseMapping.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public List<PartnerGetResponse> getPartners(@Nonnull final PartnerSearchRequest searchRequest,
                                                @Nullable final Pageable pageable) {
        // The service result is mapped element by element, keeping its order. An empty result
        // yields an empty JSON array.
        return partnerService.getPartners(searchRequest, pageable)
            .stream()
            .map(this::toGetPartnerResponse)
            .collect(Collectors.toList());
    }

    /**
     * Responds 200 with no body because the method is void and has no ResponseBody. An
     * SQLException from the service propagates out of the handler.
     */
    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void deletePartner(@PathVariable(value = "id") String id) throws SQLException {
        partnerService.deletePartner(id);
    }

    //--- E-MAIL PARTNER ---

    @PostMapping(URL_EMAIL)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public EmailPartnerGetResponse createEmailPartner(@RequestBody EmailPartnerCreateRequest createRequest) throws SQLException, IOException {
        // Validation comes first. Mapping and persistence run only if validate returns normally.
        validationService.validate(createRequest);
        // The e-mail create type map always sets smtp to 1 on the new Partner. A null return from
        // createPartner is turned into a RuntimeException instead of an empty 201 response.
        return Optional.ofNullable(partnerService.createPartner(emailPartnerCreateRequestToPartner(createRequest)))
            .map(this::partnerToEmailPartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }

    @GetMapping(URL_EMAIL + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public EmailPartnerGetResponse getEmailPartner(@PathVariable String id) {
        // The kind of the stored partner is not checked. Any existing id is rendered through the
        // e-mail response map, whatever its smtp or purehttp codes are.
        return partnerToEmailPartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    @PutMapping(URL_EMAIL + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public EmailPartnerGetResponse updateEmailPartner(@PathVariable String id, @RequestBody EmailPartnerUpdateRequest updateRequest) throws SQLException, IOException {
        // Validation runs before the stored partner is loaded, so an invalid request does not
        // touch the database.
        validationService.validate(updateRequest);
        // Loads the current record so that Partner fields the update map does not write keep their
        // stored values.
        final Partner partner = partnerService.getPartnerRequired(id);
        // Maps into the existing instance instead of creating a new Partner. The update type map
        // skips setId, so the database id of the loaded record survives the overlay.
        modelMapper.map(updateRequest, partner);
        // The Partner returned by updatePartner, not the locally modified one, is what gets
        // rendered. A null return fails the request with a RuntimeException.
        return Optional.ofNullable(partnerService.updatePartner(partner))
            .map(this::partnerToEmailPartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }

    //--- AS2 PARTNER ---

    @GetMapping(URL_AS2 + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Eas2PartnerGetResponse getEas2Partner(@PathVariable String id) {
        // Like the e-mail read, this renders any stored partner through the Eas2 response map
        // without checking its kind.
        return partnerToEas2PartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    @PostMapping(URL_AS2)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public Eas2PartnerGetResponse createEas2Partner(@RequestBody Eas2PartnerCreateRequest createRequest) throws SQLException, IOException {
        // Validation must pass before the request is mapped or stored.
        validationService.validate(createRequest);
        // Uses the Eas2 create type map, which sets stl to 1 and purehttp to 0 regardless of
        // request content. No extra helper wraps this call.
        final Partner partner = modelMapper.map(createRequest, Partner.class);
        // A null from createPartner becomes a RuntimeException, so a 201 response always carries a
        // body.
        return Optional.ofNullable(partnerService.createPartner(partner))
            .map(this::partnerToEas2PartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }


    /**
     * AS2 update. It loads the stored partner, overlays the Eas2 update request onto it, and saves
     * it.
     */
    @PutMapping(URL_AS2 + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Eas2PartnerGetResponse updateHttpPartner(@PathVariable String id, @RequestBody Eas2PartnerUpdateRequest updateRequest) throws SQLException, IOException {
        // Validation precedes the load, so a rejected request costs no database read.
        validationService.validate(updateRequest);
        final Partner partner = partnerService.getPartnerRequired(id);
        // The Eas2 update map has no explicit mapping into pid, custNo, stl or purehttp. The
        // values set at creation for those are not rewritten by these explicit mappings.
        modelMapper.map(updateRequest, partner);
        return Optional.ofNullable(partnerService.updatePartner(partner))
            .map(this::partnerToEas2PartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }

    //--- HTTP PARTNER ---

    @GetMapping(URL_HTTP + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public HttpPartnerGetResponse getHttpPartner(@PathVariable String id) {
        // Renders any stored partner through the HTTP response map without checking its kind.
        return partnerToHttpPartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    @PostMapping(URL_HTTP)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public HttpPartnerGetResponse createHttpPartner(@RequestBody HttpPartnerCreateRequest createRequest) throws SQLException, IOException {
        // The request is checked before it is mapped.
        validationService.validate(createRequest);
        // The HTTP create type map sets stl, purehttp and autoack to 1 on every Partner it builds.
        // A null service result becomes a RuntimeException.
        return Optional.ofNullable(partnerService.createPartner(httpPartnerCreateRequestToPartner(createRequest)))
            .map(this::partnerToHttpPartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }

    @PutMapping(URL_HTTP + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public HttpPartnerGetResponse updateHttpPartner(@PathVariable String id, @RequestBody HttpPartnerUpdateRequest updateRequest) throws SQLException, IOException {
        // Validation runs before the stored record is loaded.
        validationService.validate(updateRequest);
        final Partner partner = partnerService.getPartnerRequired(id);
        // Overlays the HTTP update request onto the loaded Partner. setId is skipped, so the
        // stored database id stays as it is.
        modelMapper.map(updateRequest, partner);
        // Responds with the Partner the service returns after the update. If that is null, the
        // request fails with a RuntimeException.
        return Optional.ofNullable(partnerService.updatePartner(partner))
            .map(this::partnerToHttpPartnerGetResponse)
            .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }

    /**
     * Uses the Partner-to-EmailPartnerGetResponse type map registered at construction.
     */
    @Nonnull
    private EmailPartnerGetResponse partnerToEmailPartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, EmailPartnerGetResponse.class);
    }

    /**
     * Uses the e-mail create type map, which also fixes smtp to 1.
     */
    @Nonnull
    private Partner emailPartnerCreateRequestToPartner(@Nonnull final EmailPartnerCreateRequest createRequest) {
        return modelMapper.map(createRequest, Partner.class);
    }

    /**
     * Renders a Partner through the Eas2 response type map registered in
     * addPartnerToEas2ResponseMapping.
     */
    @Nonnull
    private Eas2PartnerGetResponse partnerToEas2PartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, Eas2PartnerGetResponse.class);
    }

    /**
     * Renders a Partner through the HTTP response type map registered in
     * addPartnerToHttpResponseMapping.
     */
    @Nonnull
    private HttpPartnerGetResponse partnerToHttpPartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, HttpPartnerGetResponse.class);
    }

    /**
     * Uses the HTTP create type map, including its constant stl, purehttp and autoack values.
     */
    @Nonnull
    private Partner httpPartnerCreateRequestToPartner(@Nonnull final HttpPartnerCreateRequest createRequest) {
        return modelMapper.map(createRequest, Partner.class);
    }

    /**
     * Used by the list endpoint. The resulting type comes from the Partner's smtp and purehttp
     * codes, not from any request.
     */
    @Nonnull
    private PartnerGetResponse toGetPartnerResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, PartnerGetResponse.class);
    }

    /**
     * Creates a standalone mapper and registers one type map per source/destination pair used by
     * the handlers.
     */
    private ModelMapper getModelMapper() {
        ModelMapper modelMapper = new ModelMapper();
        // The strategy is set before any typeMap call because ModelMapper computes a type map's
        // implicit property matches when the map is created. Under STRICT, implicit matches need
        // exactly matching names, so renamed fields such as pid to id or descr to description rely
        // on the explicit mappings below.
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        addPartnerToEmailResponseMapping(modelMapper);
        addEmailCreateRequestToPartnerMapping(modelMapper);
        addEmailUpdateRequestToPartnerMapping(modelMapper);
        addPartnerToHttpResponseMapping(modelMapper);
        addHttpCreateRequestToPartnerMapping(modelMapper);
        addHttpUpdateRequestToPartnerMapping(modelMapper);
        addPartnerToEas2ResponseMapping(modelMapper);
        addEas2CreateRequestToPartnerMapping(modelMapper);
        addEas2UpdateRequestToPartnerMapping(modelMapper);
        // Registers the generic map last. Each pair is independent, so the order of these calls
        // only matters relative to the strategy setting.
        addPartnerToResponseMapping(modelMapper);
        return modelMapper;
    }

    /**
     * Generic listing shape: only id, description, customer number and a derived type are mapped
     * explicitly. Other same-named properties fall to STRICT implicit matching.
     */
    private void addPartnerToResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, PartnerGetResponse.class)
            .addMappings(mapper -> {
                // Suppresses the implicit id-to-id match so that the exposed id is taken from pid
                // alone, not from the database id.
                mapper.skip(Partner::getId, PartnerGetResponse::setId);
                mapper.map(Partner::getPid, PartnerGetResponse::setId);
                mapper.map(Partner::getDescr, PartnerGetResponse::setDescription);
                mapper.map(Partner::getCustNo, PartnerGetResponse::setCustomerNumber);
                // The converter receives the whole Partner because the source expression is src ->
                // src. This lets it combine two codes. Example: smtp 2 gives EMAIL; smtp 0 with
                // purehttp 0 gives AS2; smtp 0 with purehttp 1 gives HTTP. Any smtp other than 1
                // or 2 falls through to the purehttp check.
                mapper.using(ctx -> {
                    final Partner partner = (Partner) ctx.getSource();
                    if (partner.getSmtp() == 1 || partner.getSmtp() == 2) //1 MIME 2 PGP
                        return PartnerGetResponse.Type.EMAIL;
                    else if (partner.getPurehttp() == 0)
                        return PartnerGetResponse.Type.AS2;
                    else
                        return PartnerGetResponse.Type.HTTP;
                }).map(src -> src, PartnerGetResponse::setType);
            });
    }

    /**
     * Partner to e-mail response. This renames the stored short names and converts integer codes
     * into booleans, enums and an interface list.
     */
    private void addPartnerToEmailResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, EmailPartnerGetResponse.class)
            .addMappings(mapper -> {
                // The API id is the partner's pid, not the database id.
                mapper.map(Partner::getPid, EmailPartnerGetResponse::setId);
                // myid becomes from and hisid becomes to. The request maps reverse exactly this
                // pairing.
                mapper.map(Partner::getMyid, EmailPartnerGetResponse::setFrom);
                mapper.map(Partner::getHisid, EmailPartnerGetResponse::setTo);
                mapper.map(Partner::getRetryPattern, EmailPartnerGetResponse::setRetryPattern);
                mapper.map(Partner::getDescr, EmailPartnerGetResponse::setDescription);
                mapper.map(Partner::getCustNo, EmailPartnerGetResponse::setCustomerNumber);
                mapper.map(Partner::getEmailOSnd, EmailPartnerGetResponse::setEmailOperatorSend);
                mapper.map(Partner::getEmailORcv, EmailPartnerGetResponse::setEmailOperatorReceive);
                mapper.map(Partner::getEmailOMdnTO, EmailPartnerGetResponse::setEmailOperatorMdn);
                mapper.map(Partner::getEmailDryRun, EmailPartnerGetResponse::setEmailOperatorDryRun);
                mapper.map(Partner::getReceiptText, EmailPartnerGetResponse::setEmailReceiptText);
                mapper.map(Partner::getMailsrv, EmailPartnerGetResponse::setEmailServer);
                mapper.map(Partner::getMdntimeout, EmailPartnerGetResponse::setMdnTimeout);
                mapper.map(Partner::getEmail, EmailPartnerGetResponse::setMdnEmail);
                // intToBoolean treats only the Integer 1 as true. A stored 0, 2 or null all become
                // false.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getSign, EmailPartnerGetResponse::setSign);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getEncrypt, EmailPartnerGetResponse::setEncrypt);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getCompress, EmailPartnerGetResponse::setCompress);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getLegacyMDN, EmailPartnerGetResponse::setLegacyMdn);
                mapper.map(Partner::getSignAlgo, EmailPartnerGetResponse::setSignatureAlgorithm);
                mapper.map(Partner::getMicAlg, EmailPartnerGetResponse::setMicAlgorithm);
                mapper.map(Partner::getCipher, EmailPartnerGetResponse::setCipher);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getPurehttp, EmailPartnerGetResponse::setPureHttp);
                // Decodes smtp into PartnerBase.Type: 0 gives HTTP, 1 gives SMTP_MIME, 2 gives
                // SMTP_PGP. Any other code, or null, leaves type null. This enum differs from the
                // PartnerGetResponse.Type used by the list endpoint, and here smtp 0 gives HTTP
                // without looking at purehttp.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(mode -> {
                        switch (mode) {
                            case 0:
                                return PartnerBase.Type.HTTP;
                            case 1:
                                return PartnerBase.Type.SMTP_MIME;
                            case 2:
                                return PartnerBase.Type.SMTP_PGP;
                            default:
                                return null;
                        }
                    })
                    .orElse(null)).map(Partner::getSmtp, EmailPartnerGetResponse::setType);
                // Decodes receiptMode: 0 gives NEVER and 2 gives ALWAYS. Everything else,
                // including 1, unknown codes such as 5, and null, gives ON_REQUEST. This matches
                // the request maps, which encode ON_REQUEST and a missing mode as 1.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(mode -> {
                        switch (mode) {
                            case 0:
                                return EmailPartnerGetResponse.EmailReceiptMode.NEVER;
                            case 2:
                                return EmailPartnerGetResponse.EmailReceiptMode.ALWAYS;
                            default:
                                return EmailPartnerGetResponse.EmailReceiptMode.ON_REQUEST;
                        }
                    })
                    .orElse(EmailPartnerGetResponse.EmailReceiptMode.ON_REQUEST)).map(Partner::getReceiptMode, EmailPartnerGetResponse::setEmailReceiptMode);
                // The cast picks the Integer overload of mapStatus. A null enabled value reads as
                // INACTIVE, and an unknown code such as 7 leaves status null.
                mapper.using(context -> mapStatus((Integer) context.getSource())).map(Partner::getEnabled, PartnerBase::setStatus);
                // A null ackmode goes straight to NONE. An unknown code such as 9 makes mapAckMode
                // return null, which Optional.map turns into an empty result, so it also ends as
                // NONE.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(this::mapAckMode)
                    .orElse(PartnerGetResponse.AckMode.NONE)).map(Partner::getAckmode, EmailPartnerGetResponse::setAckMode);
                // Passes the whole Partner so mapInterfaces can read all six interface flags and
                // build the name list.
                mapper.using(context -> mapInterfaces(context.getSource())).map(src -> src, PartnerBase::setInterfaces);
                // Like the other flags, forceSingleFile is true only when it is stored as 1.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);
            });
    }

    /**
     * Update request to existing Partner. It has no explicit mapping into pid, custNo or smtp,
     * unlike the e-mail create map below.
     */
    private void addEmailUpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(EmailPartnerUpdateRequest.class, Partner.class)
            .addMappings(mapper -> {
                // Keeps the database id of the loaded Partner from being overwritten during the
                // overlay.
                mapper.skip(Partner::setId);
                // from and to map back into myid and hisid, mirroring the e-mail response map.
                mapper.map(PartnerBase::getFrom, Partner::setMyid);
                mapper.map(PartnerBase::getTo, Partner::setHisid);
                mapper.map(PartnerBase::getDescription, Partner::setDescr);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(EmailPartnerBase::getEmailReceiptText, Partner::setReceiptText);
                mapper.map(EmailPartnerBase::getEmailServer, Partner::setMailsrv);
                mapper.map(EmailPartnerBase::getMdnTimeout, Partner::setMdntimeout);
                mapper.map(EmailPartnerBase::getMdnEmail, Partner::setEmail);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // Encodes the receipt mode as NEVER 0, ON_REQUEST 1, ALWAYS 2. A missing mode is
                // stored as 1. The default branch is reached only if the enum gains a constant
                // this switch does not list.
                mapper.using(context -> Optional.ofNullable((EmailPartnerGetResponse.EmailReceiptMode) context.getSource())
                    .map(mode -> {
                        switch (mode) {
                            case NEVER:
                                return 0;
                            case ON_REQUEST:
                                return 1;
                            case ALWAYS:
                                return 2;
                            default:
                                throw new IncompatibleClassChangeError();
                        }
                    })
                    .orElse(1)).map(EmailPartnerBase::getEmailReceiptMode, Partner::setReceiptMode);
                // The cast selects the Status overload of mapStatus. A null status is stored as 0,
                // the same code the reverse mapping reads as INACTIVE.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(PartnerBase::getStatus, Partner::setEnabled);
                // A null ack mode is stored as 0. Non-null values go through mapAckMode, NONE 0 to
                // MAIL 3.
                mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                    .map(this::mapAckMode)
                    .orElse(0)).map(EmailPartnerBase::getAckMode, Partner::setAckmode);
                // Wraps the requested interface names so that the Partner's interface setter can
                // read per-interface 0/1 flags from list membership.
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(PartnerBase::getInterfaces, Partner::setInterfaceUsage);
            });
    }

    /**
     * E-mail create request to a new Partner. Unlike the update map, it also sets pid, custNo and
     * a fixed smtp code.
     */
    private void addEmailCreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(EmailPartnerCreateRequest.class, Partner.class)
            .addMappings(mapper -> {
                // The client-supplied id becomes the pid, which the response maps expose again as
                // id.
                mapper.map(EmailPartnerCreateRequest::getId, Partner::setPid);
                // The database id is never taken from the request, even if a same-named property
                // exists.
                mapper.skip(Partner::setId);
                mapper.map(PartnerBase::getFrom, Partner::setMyid);
                mapper.map(PartnerBase::getTo, Partner::setHisid);
                mapper.map(PartnerBase::getDescription, Partner::setDescr);
                // The customer number is mapped only on create. The e-mail update map has no
                // explicit mapping for it.
                mapper.map(EmailPartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                mapper.map(EmailPartnerBase::getMdnTimeout, Partner::setMdntimeout);
                mapper.map(EmailPartnerBase::getMdnEmail, Partner::setEmail);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(EmailPartnerBase::getEmailReceiptText, Partner::setReceiptText);
                mapper.map(EmailPartnerBase::getEmailServer, Partner::setMailsrv);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // Same receipt-mode encoding as the update map: NEVER 0, ON_REQUEST 1, ALWAYS 2,
                // and 1 when absent.
                mapper.using(context -> Optional.ofNullable((EmailPartnerGetResponse.EmailReceiptMode) context.getSource())
                    .map(mode -> {
                        switch (mode) {
                            case NEVER:
                                return 0;
                            case ON_REQUEST:
                                return 1;
                            case ALWAYS:
                                return 2;
                            default:
                                throw new IncompatibleClassChangeError();
                        }
                    })
                    .orElse(1)).map(EmailPartnerBase::getEmailReceiptMode, Partner::setReceiptMode);
                // A null status becomes 0 through the Status overload of mapStatus.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(PartnerBase::getStatus, Partner::setEnabled);
                // Encodes the ack mode inline with the same numbers as mapAckMode: NONE 0, SYNC 1,
                // ASYNC 2, MAIL 3, and 0 when absent.
                mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                    .map(ackMode -> {
                        switch (ackMode) {
                            case NONE:
                                return 0;
                            case SYNC:
                                return 1;
                            case ASYNC:
                                return 2;
                            case MAIL:
                                return 3;
                            default:
                                throw new IncompatibleClassChangeError();
                        }
                    })
                    .orElse(0)).map(EmailPartnerBase::getAckMode, Partner::setAckmode);
                // The converter ignores its null source and always returns 1, so every Partner
                // built here has smtp 1. The list endpoint reports that as EMAIL, and the e-mail
                // response reports it as SMTP_MIME.
                mapper.using(context -> 1).map(src -> null, Partner::setSmtp);
                // Interface names from the request become per-interface flags through the record's
                // membership checks.
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(PartnerBase::getInterfaces, Partner::setInterfaceUsage);
            });
    }

    /**
     * Partner to Eas2 response. It covers the identity fields, the HTTP connection fields, and the
     * AS2-side flags such as autoack.
     */
    private void addPartnerToEas2ResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, Eas2PartnerGetResponse.class)
            .addMappings(mapper -> {
                // pid is exposed as id, matching how the create maps fill pid from the request id.
                mapper.map(Partner::getPid, Eas2PartnerGetResponse::setId);
                mapper.map(Partner::getCustNo, Eas2PartnerGetResponse::setCustomerNumber);
                mapper.map(Partner::getMyid, Eas2PartnerGetResponse::setFrom);
                mapper.map(Partner::getHisid, Eas2PartnerGetResponse::setTo);
                mapper.map(Partner::getRetryPattern, Eas2PartnerGetResponse::setRetryPattern);
                mapper.map(Partner::getDescr, Eas2PartnerGetResponse::setDescription);
                // Status uses the Integer overload: null gives INACTIVE, 0 to 3 map to the four
                // statuses, and other codes give null.
                mapper.using(context -> mapStatus((Integer) context.getSource())).map(Partner::getEnabled, Eas2PartnerGetResponse::setStatus);
                // The whole Partner is passed so the six interface flags can be read together.
                mapper.using(context -> mapInterfaces(context.getSource())).map(src -> src, Eas2PartnerGetResponse::setInterfaces);
                mapper.map(Partner::getServer, Eas2PartnerGetResponse::setServer);
                // portno is renamed to port. Any type conversion is left to ModelMapper's built-in
                // converters.
                mapper.map(Partner::getPortno, Eas2PartnerGetResponse::setPort);
                mapper.map(Partner::getUri, Eas2PartnerGetResponse::setUri);
                mapper.map(Partner::getHttpuser, Eas2PartnerGetResponse::setUser);
                mapper.map(Partner::getHttppasswd, Eas2PartnerGetResponse::setPassword);
                mapper.map(Partner::getEmailOSnd, Eas2PartnerGetResponse::setEmailOperatorSend);
                mapper.map(Partner::getEmailORcv, Eas2PartnerGetResponse::setEmailOperatorReceive);
                mapper.map(Partner::getEmailOMdnTO, Eas2PartnerGetResponse::setEmailOperatorMdn);
                mapper.map(Partner::getEmailDryRun, Eas2PartnerGetResponse::setEmailOperatorDryRun);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getSign, Eas2PartnerGetResponse::setSign);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getEncrypt, Eas2PartnerGetResponse::setEncrypt);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getCompress, Eas2PartnerGetResponse::setCompress);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getLegacyMDN, Eas2PartnerGetResponse::setLegacyMdn);
                mapper.map(Partner::getSignAlgo, Eas2PartnerGetResponse::setSignatureAlgorithm);
                mapper.map(Partner::getMicAlg, Eas2PartnerGetResponse::setMicAlgorithm);
                mapper.map(Partner::getCipher, Eas2PartnerGetResponse::setCipher);
                // pureHttp is true only for a stored 1. Partners created through the Eas2 map
                // store 0, so for them it reads false.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getPurehttp, Eas2PartnerGetResponse::setPureHttp);
                // Same smtp decoding as the e-mail response: 0 HTTP, 1 SMTP_MIME, 2 SMTP_PGP,
                // anything else null.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(mode -> {
                        switch (mode) {
                            case 0:
                                return PartnerBase.Type.HTTP;
                            case 1:
                                return PartnerBase.Type.SMTP_MIME;
                            case 2:
                                return PartnerBase.Type.SMTP_PGP;
                            default:
                                return null;
                        }
                    })
                    .orElse(null)).map(Partner::getSmtp, Eas2PartnerGetResponse::setType);
                // Null and unknown ack codes both end as NONE, because a null from mapAckMode
                // empties the Optional.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(this::mapAckMode)
                    .orElse(PartnerGetResponse.AckMode.NONE)).map(Partner::getAckmode, Eas2PartnerGetResponse::setAckMode);
                mapper.map(Partner::getMdntimeout, Eas2PartnerGetResponse::setMdnTimeout);
                mapper.map(Partner::getEmail, Eas2PartnerGetResponse::setMdnEmail);
                // autoack, usessl and formdata become booleans. Only the stored value 1 counts as
                // true.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getAutoack, Eas2PartnerGetResponse::setAutoAck);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getUsessl, Eas2PartnerGetResponse::setSsl);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getFormdata, Eas2PartnerGetResponse::setMultipartFormData);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getForceSingleFile, Eas2PartnerGetResponse::setForceSingleFile);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getForceSingleFile, Eas2PartnerGetResponse::setForceSingleFile);
            });
    }

    /**
     * Eas2 create request to a new Partner. The request's id and customer number fill pid and
     * custNo, and two codes are fixed at the end.
     */
    private void addEas2CreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Eas2PartnerCreateRequest.class, Partner.class)
            .addMappings(mapper -> {
                // The database id stays unset here, so it is assigned elsewhere and never taken
                // from the request.
                mapper.skip(Partner::setId);
                mapper.map(Eas2PartnerCreateRequest::getId, Partner::setPid);
                mapper.map(Eas2PartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                mapper.map(Eas2PartnerBase::getFrom, Partner::setMyid);
                mapper.map(Eas2PartnerBase::getTo, Partner::setHisid);
                mapper.map(Eas2PartnerBase::getRetryPattern, Partner::setRetryPattern);
                mapper.map(Eas2PartnerBase::getDescription, Partner::setDescr);
                // Status enum to code through the Status overload. A missing status is stored as
                // 0.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(Eas2PartnerBase::getStatus, Partner::setEnabled);
                // The interface list is wrapped so the Partner can read each interface as a 0/1
                // flag.
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(Eas2PartnerBase::getInterfaces, Partner::setInterfaceUsage);
                mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                // booleanToInt stores 1 only for Boolean.TRUE. false, null and non-Boolean values
                // all become 0.
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getSsl, Partner::setUsessl);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                // A null ack mode is stored as 0. Otherwise NONE to MAIL become 0 to 3.
                mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                    .map(this::mapAckMode)
                    .orElse(0)).map(Eas2PartnerBase::getAckMode, Partner::setAckmode);
                mapper.map(Eas2PartnerBase::getMdnTimeout, Partner::setMdntimeout);
                mapper.map(Eas2PartnerBase::getMdnEmail, Partner::setEmail);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // autoAck comes from the request here, whereas the HTTP create map forces it to 1.
                mapper.using(context -> booleanToInt(context.getSource())).map(Eas2PartnerBase::getAutoAck, Partner::setAutoack);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                mapper.using(context -> booleanToInt(context.getSource())).map(Eas2PartnerBase::getForceSingleFile, Partner::setForceSingleFile);
                // Fixed codes, ignoring the request. stl is 1 and purehttp is 0. The list endpoint
                // reads purehttp 0 as AS2 as long as smtp is neither 1 nor 2.
                mapper.using(context -> 1).map(src -> null, Partner::setStl);
                mapper.using(context -> 0).map(src -> null, Partner::setPurehttp);
            });
    }

    /**
     * Eas2 update request onto an existing Partner. It mirrors the create map but has no explicit
     * mappings into pid, custNo, stl or purehttp.
     */
    private void addEas2UpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Eas2PartnerUpdateRequest.class, Partner.class)
            .addMappings(mapper -> {
                // Keeps the database id of the loaded Partner intact.
                mapper.skip(Partner::setId);
                mapper.map(Eas2PartnerBase::getFrom, Partner::setMyid);
                mapper.map(Eas2PartnerBase::getTo, Partner::setHisid);
                mapper.map(Eas2PartnerBase::getRetryPattern, Partner::setRetryPattern);
                mapper.map(Eas2PartnerBase::getDescription, Partner::setDescr);
                // A null status in the update request is written as 0, because mapStatus maps null
                // to 0.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(Eas2PartnerBase::getStatus, Partner::setEnabled);
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(Eas2PartnerBase::getInterfaces, Partner::setInterfaceUsage);
                mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getSsl, Partner::setUsessl);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                // A null ack mode is written as 0. Present modes use mapAckMode's 0 to 3
                // numbering.
                mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                    .map(this::mapAckMode)
                    .orElse(0)).map(Eas2PartnerBase::getAckMode, Partner::setAckmode);
                mapper.map(Eas2PartnerBase::getMdnTimeout, Partner::setMdntimeout);
                mapper.map(Eas2PartnerBase::getMdnEmail, Partner::setEmail);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // Every boolean here is converted by booleanToInt, so anything other than
                // Boolean.TRUE is stored as 0.
                mapper.using(context -> booleanToInt(context.getSource())).map(Eas2PartnerBase::getAutoAck, Partner::setAutoack);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                mapper.using(context -> booleanToInt(context.getSource())).map(Eas2PartnerBase::getForceSingleFile, Partner::setForceSingleFile);
            });
    }

    /**
     * Partner to HTTP response. It has the same identity, security and connection fields as the
     * Eas2 response, but no ack mode, MDN or autoack mappings.
     */
    private void addPartnerToHttpResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, HttpPartnerGetResponse.class)
            .addMappings(mapper -> {
                // pid, not the database id, is exposed as the response id.
                mapper.map(Partner::getPid, HttpPartnerGetResponse::setId);
                mapper.map(Partner::getCustNo, HttpPartnerGetResponse::setCustomerNumber);
                mapper.map(Partner::getMyid, HttpPartnerGetResponse::setFrom);
                mapper.map(Partner::getHisid, HttpPartnerGetResponse::setTo);
                mapper.map(Partner::getRetryPattern, HttpPartnerGetResponse::setRetryPattern);
                mapper.map(Partner::getDescr, HttpPartnerGetResponse::setDescription);
                // Integer overload of mapStatus: null gives INACTIVE and unknown codes give null.
                mapper.using(context -> mapStatus((Integer) context.getSource())).map(Partner::getEnabled, HttpPartnerGetResponse::setStatus);
                // Builds the interface name list from the whole Partner's six flags.
                mapper.using(context -> mapInterfaces(context.getSource())).map(src -> src, HttpPartnerGetResponse::setInterfaces);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getSign, HttpPartnerGetResponse::setSign);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getEncrypt, HttpPartnerGetResponse::setEncrypt);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getCompress, HttpPartnerGetResponse::setCompress);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getLegacyMDN, HttpPartnerGetResponse::setLegacyMdn);
                mapper.map(Partner::getSignAlgo, HttpPartnerGetResponse::setSignatureAlgorithm);
                mapper.map(Partner::getMicAlg, HttpPartnerGetResponse::setMicAlgorithm);
                mapper.map(Partner::getCipher, HttpPartnerGetResponse::setCipher);
                // Partners created through the HTTP create map store purehttp 1, so for them this
                // reads true.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getPurehttp, HttpPartnerGetResponse::setPureHttp);
                // smtp decoding: 0 gives HTTP, 1 gives SMTP_MIME, 2 gives SMTP_PGP, anything else
                // gives null.
                mapper.using(context -> Optional.ofNullable(context.getSource())
                    .map(i -> (Integer) i)
                    .map(mode -> {
                        switch (mode) {
                            case 0:
                                return PartnerBase.Type.HTTP;
                            case 1:
                                return PartnerBase.Type.SMTP_MIME;
                            case 2:
                                return PartnerBase.Type.SMTP_PGP;
                            default:
                                return null;
                        }
                    })
                    .orElse(null)).map(Partner::getSmtp, HttpPartnerGetResponse::setType);
                mapper.map(Partner::getServer, HttpPartnerGetResponse::setServer);
                mapper.map(Partner::getPortno, HttpPartnerGetResponse::setPort);
                mapper.map(Partner::getUri, HttpPartnerGetResponse::setUri);
                mapper.map(Partner::getHttpuser, HttpPartnerGetResponse::setUser);
                mapper.map(Partner::getHttppasswd, HttpPartnerGetResponse::setPassword);
                mapper.map(Partner::getEmailOSnd, HttpPartnerGetResponse::setEmailOperatorSend);
                mapper.map(Partner::getEmailORcv, HttpPartnerGetResponse::setEmailOperatorReceive);
                mapper.map(Partner::getEmailOMdnTO, HttpPartnerGetResponse::setEmailOperatorMdn);
                mapper.map(Partner::getEmailDryRun, HttpPartnerGetResponse::setEmailOperatorDryRun);
                // Only a stored 1 reads as true for ssl and multipart form data.
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getUsessl, HttpPartnerGetResponse::setSsl);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getFormdata, HttpPartnerGetResponse::setMultipartFormData);
                mapper.using(context -> intToBoolean(context.getSource())).map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);
            });
    }

    /**
     * HTTP create request to a new Partner. It maps connection and security fields and ends with
     * three fixed codes.
     */
    private void addHttpCreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(HttpPartnerCreateRequest.class, Partner.class)
            .addMappings(mapper -> {
                mapper.skip(Partner::setId);
                // The request id becomes pid, which the HTTP response exposes again as id.
                mapper.map(HttpPartnerCreateRequest::getId, Partner::setPid);
                mapper.map(HttpPartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                mapper.map(HttpPartnerBase::getFrom, Partner::setMyid);
                mapper.map(HttpPartnerBase::getTo, Partner::setHisid);
                mapper.map(HttpPartnerBase::getRetryPattern, Partner::setRetryPattern);
                mapper.map(HttpPartnerBase::getDescription, Partner::setDescr);
                // A missing status is stored as 0 via the Status overload.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(HttpPartnerBase::getStatus, Partner::setEnabled);
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(HttpPartnerBase::getInterfaces, Partner::setInterfaceUsage);
                mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // booleanToInt stores 1 only for Boolean.TRUE, so a null ssl flag is stored as 0.
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getSsl, Partner::setUsessl);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getForceSingleFile, Partner::setForceSingleFile);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getForceSingleFile, Partner::setForceSingleFile);
                // Fixed values that ignore the request: stl, purehttp and autoack are all 1. With
                // purehttp 1, the list endpoint reports the partner as HTTP unless smtp is 1 or 2.
                mapper.using(context -> 1).map(src -> null, Partner::setStl);
                mapper.using(context -> 1).map(src -> null, Partner::setPurehttp);
                mapper.using(context -> 1).map(src -> null, Partner::setAutoack);
            });
    }

    /**
     * HTTP update request onto an existing Partner. It has no explicit mappings for pid, custNo or
     * the fixed codes the create map sets.
     */
    private void addHttpUpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(HttpPartnerUpdateRequest.class, Partner.class)
            .addMappings(mapper -> {
                // Prevents the overlay from changing the database id of the loaded record.
                mapper.skip(Partner::setId);
                mapper.map(HttpPartnerBase::getFrom, Partner::setMyid);
                mapper.map(HttpPartnerBase::getTo, Partner::setHisid);
                mapper.map(HttpPartnerBase::getRetryPattern, Partner::setRetryPattern);
                mapper.map(HttpPartnerBase::getDescription, Partner::setDescr);
                // A null status in the request is written as 0.
                mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource())).map(HttpPartnerBase::getStatus, Partner::setEnabled);
                mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource())).map(HttpPartnerBase::getInterfaces, Partner::setInterfaceUsage);
                mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);
                mapper.map(PartnerBase::isSign, Partner::setSign);
                mapper.map(PartnerBase::isEncrypt, Partner::setEncrypt);
                mapper.map(PartnerBase::isCompress, Partner::setCompress);
                mapper.map(PartnerBase::isLegacyMdn, Partner::setLegacyMDN);
                mapper.map(PartnerBase::getSignatureAlgorithm, Partner::setSignAlgo);
                mapper.map(PartnerBase::getMicAlgorithm, Partner::setMicAlg);
                mapper.map(PartnerBase::getCipher, Partner::setCipher);
                // Each boolean flag becomes 1 only for Boolean.TRUE, and 0 otherwise.
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getSsl, Partner::setUsessl);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);
                mapper.using(context -> booleanToInt(context.getSource())).map(HttpPartnerBase::getForceSingleFile, Partner::setForceSingleFile);
            });
    }

    /**
     * Encodes ack modes as NONE 0, SYNC 1, ASYNC 2, MAIL 3. Switching on a null enum throws
     * NullPointerException, which is why every caller wraps the value in Optional.ofNullable
     * first.
     */
    private int mapAckMode(PartnerGetResponse.AckMode ackMode) {
        switch (ackMode) {
            case NONE:
                return 0;
            case SYNC:
                return 1;
            case ASYNC:
                return 2;
            case MAIL:
                return 3;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Decodes 0 to 3 back into ack modes. It returns NONE for null and null for any other code.
     * Inside Optional.map on an Integer, a method reference to mapAckMode resolves to this
     * overload.
     */
    private PartnerGetResponse.AckMode mapAckMode(Integer ackMode) {
        if (ackMode != null) {
            switch (ackMode) {
                case 0:
                    return PartnerGetResponse.AckMode.NONE;
                case 1:
                    return PartnerGetResponse.AckMode.SYNC;
                case 2:
                    return PartnerGetResponse.AckMode.ASYNC;
                case 3:
                    return PartnerGetResponse.AckMode.MAIL;
                default:
                    return null;
            }
        } else {
            return PartnerGetResponse.AckMode.NONE;
        }
    }

    /**
     * Accepts any object so it can take a converter's raw source. It returns true only for the
     * Integer 1; for example 2, null or the string "1" all give false.
     */
    private boolean intToBoolean(Object source) {
        if (source instanceof Integer) {
            Integer num = (Integer) source;
            return num == 1;
        }
        return false;
    }

    /**
     * Inverse of intToBoolean for the request maps: Boolean.TRUE gives 1, and false, null or a
     * non-Boolean gives 0.
     */
    private int booleanToInt(Object source) {
        if (source instanceof Boolean) {
            Boolean num = (Boolean) source;
            return Boolean.TRUE.equals(num) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Decodes enabled codes: 0 INACTIVE, 1 BOTH, 2 SEND, 3 RECEIVE. Null reads as INACTIVE, and
     * other codes give null, which the annotation allows. The converters cast their source to
     * Integer to select this overload.
     */
    @Nullable
    private PartnerGetResponse.Status mapStatus(Integer status) {
        if (status != null) {
            switch (status) {
                case 0:
                    return PartnerGetResponse.Status.INACTIVE;
                case 1:
                    return PartnerGetResponse.Status.BOTH;
                case 2:
                    return PartnerGetResponse.Status.SEND;
                case 3:
                    return PartnerGetResponse.Status.RECEIVE;
                default:
                    return null;
            }
        } else {
            return PartnerGetResponse.Status.INACTIVE;
        }
    }

    /**
     * Encodes statuses back to 0 to 3. A null status gives 0, so it round-trips with the Integer
     * overload's null-to-INACTIVE rule.
     */
    private int mapStatus(PartnerGetResponse.Status status) {
        if (status != null) {
            switch (status) {
                case INACTIVE:
                    return 0;
                case BOTH:
                    return 1;
                case SEND:
                    return 2;
                case RECEIVE:
                    return 3;
                default:
                    throw new IncompatibleClassChangeError();
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds interface names from a Partner's six flags in a fixed order, adding a name only when
     * its flag equals 1. For example, primary 1 and tertiary REST 1 give ["primary",
     * "tertiary.rest"]. Any non-Partner source gives an empty list.
     */
    @Nonnull
    private List<String> mapInterfaces(Object source) {
        final List<String> interfaces = new ArrayList<>();
        if (source instanceof Partner) {
            Partner partner = (Partner) source;
            if (partner.getPrimaryInterfaceUsed() == 1)
                interfaces.add("primary");
            if (partner.getSecondaryInterfaceUsed() == 1)
                interfaces.add("secondary");
            if (partner.getPrimaryRestInterfaceUsed() == 1)
                interfaces.add("primary.rest");
            if (partner.getSecondaryRestInterfaceUsed() == 1)
                interfaces.add("secondary.rest");
            if (partner.getTertiaryRestInterfaceUsed() == 1)
                interfaces.add("tertiary.rest");
            if (partner.getQuaternaryRestInterfaceUsed() == 1)
                interfaces.add("quaternary.rest");
            return interfaces;
        }
        return interfaces;
    }

    /**
     * Adapts a requested list of interface names to the flag interface that
     * Partner.setInterfaceUsage expects. Each flag is 1 when the exact, case-sensitive name is
     * present and 0 otherwise, so ["secondary", "secondary"] sets only the secondary flag. The
     * names match those produced by mapInterfaces, so a read-then-write round trip preserves the
     * flags.
     */
    private record ListBasedInterfaceUsage(List<String> interfaces) implements InterfaceUsage {
        @Override
        public int getPrimaryInterfaceUsed() {
            // The same name strings appear in mapInterfaces. Changing one side alone breaks the
            // round trip between the read and write mappings.
            return interfaces.contains("primary") ? 1 : 0;
        }

        @Override
        public int getSecondaryInterfaceUsed() {
            return interfaces.contains("secondary") ? 1 : 0;
        }

        @Override
        public int getPrimaryRestInterfaceUsed() {
            return interfaces.contains("primary.rest") ? 1 : 0;
        }

        @Override
        public int getSecondaryRestInterfaceUsed() {
            return interfaces.contains("secondary.rest") ? 1 : 0;
        }

        @Override
        public int getTertiaryRestInterfaceUsed() {
            return interfaces.contains("tertiary.rest") ? 1 : 0;
        }

        @Override
        public int getQuaternaryRestInterfaceUsed() {
            return interfaces.contains("quaternary.rest") ? 1 : 0;
        }
    }
}
