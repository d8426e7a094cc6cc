/*
 * Turns exceptions thrown by the REST controllers into JSON error bodies and HTTP status codes.
 * Each handler builds a response entity from the exception. Not-found cases give 404, duplicate
 * keys and validation failures give 400, and everything else gives 500. Spring picks the handler
 * whose declared type is the closest match to the thrown exception, so the Exception fallback runs
 * only when no more specific handler applies. Standard Spring MVC exceptions are answered by the
 * inherited ResponseEntityExceptionHandler methods, because their types are closer matches than
 * Exception.
 */
package de.ei.eas2.rest.service;

import de.ei.eas2.api.v2.error.CertificateReferencedResponse;
import de.ei.eas2.api.v2.error.ErrorResponse;
import de.ei.eas2.api.v2.error.ValidationErrorResponse;
import de.ei.eas2.common.Helper;
import de.ei.eas2.db.As2CertService;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.rest.service.v2.ValidationException;
import de.ei.eas2.rest.service.v2.certificate.CertificateNotFoundException;
import de.ei.eas2.rest.service.v2.partner.PartnerCertificateNotFoundException;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
@Order()
public class GlobalRestExceptionHandler extends ResponseEntityExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalRestExceptionHandler.class);

    @ResponseBody
    @ExceptionHandler({DuplicateKeyException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final DuplicateKeyException e) {
        // The exception message is taken as the key itself and quoted: a message of ABC yields
        // "Duplicate key 'ABC'" with status 400.
        return new ResponseEntity<>(new ErrorResponse(String.format("Duplicate key '%s'", e.getMessage())), HttpStatus.BAD_REQUEST);
    }

    @ResponseBody
    @ExceptionHandler({SQLException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final SQLException e) {
        // This handler and the fallback log the stack trace. Every other handler returns the
        // message without writing it to the log.
        String error = e.getMessage();

        LOGGER.error(error, e);
        // The driver's message goes to the client unchanged, as the body text.
        return new ResponseEntity<>(new ErrorResponse(error), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({PartnerJDBCRepositoryImpl.PartnerDoesNotExistException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final PartnerJDBCRepositoryImpl.PartnerDoesNotExistException e) {
        // The message is treated as the partner identifier: a message of P1 yields "Partner 'P1'
        // not found." with status 404.
        return new ResponseEntity<>(new ErrorResponse(String.format("Partner '%s' not found.", e.getMessage())), HttpStatus.NOT_FOUND);
    }

    @ResponseBody
    @ExceptionHandler({CertificateNotFoundException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final CertificateNotFoundException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.NOT_FOUND);
    }

    @ResponseBody
    @ExceptionHandler({PartnerCertificateNotFoundException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final PartnerCertificateNotFoundException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.NOT_FOUND);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateImportException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final As2CertService.CertificateImportException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateNotPrivateException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final As2CertService.CertificateNotPrivateException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateDeleteException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final As2CertService.CertificateDeleteException e) {
        // The original message is kept inside square brackets after the fixed text, for example
        // "... partner profile. [ cert1 ]".
        String errorMsg = String.format("Key cannot be deleted - is still referenced in at least one partner profile. [ %s ]", e.getMessage());
        return new ResponseEntity<>(new ErrorResponse(errorMsg), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateReferencedException.class})
    public ResponseEntity<CertificateReferencedResponse> handleException(@Nonnull final As2CertService.CertificateReferencedException e) {
        // Each referenced partner is reduced to its id and customer number. If no partners are
        // referenced, the body carries an empty list rather than an error text.
        final List<CertificateReferencedResponse.PartnerData> partnerDataList = e.getReferencedPartners().stream()
                .map(pd -> new CertificateReferencedResponse.PartnerData(pd.getId(), pd.getCustomerNumber()))
                .toList();

        return new ResponseEntity<>(new CertificateReferencedResponse(partnerDataList), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateExportException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final As2CertService.CertificateExportException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({As2CertService.CertificateLoadException.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final As2CertService.CertificateLoadException e) {
        return new ResponseEntity<>(new ErrorResponse(e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Fallback for any exception not matched above. The body carries the message, or the
     * exception's name where it has none; the stack trace goes to the log.
     */
    @ResponseBody
    @ExceptionHandler({Exception.class})
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final Exception e) {
        String error = Helper.getMessageOrName(e);

        LOGGER.error(error, e);
        return new ResponseEntity<>(new ErrorResponse(error), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseBody
    @ExceptionHandler({ValidationException.class})
    public ResponseEntity<ValidationErrorResponse> handleException(@Nonnull final ValidationException e) {
        String error = e.getMessage();

        // This handler sits below the fallback, but that placement has no effect: a
        // ValidationException still reaches it, because Spring matches by type, not by declaration
        // order. The body pairs the message with the exception's validation errors.
        return new ResponseEntity<>(new ValidationErrorResponse(error, e.getValidationErrors()), HttpStatus.BAD_REQUEST);
    }
}
