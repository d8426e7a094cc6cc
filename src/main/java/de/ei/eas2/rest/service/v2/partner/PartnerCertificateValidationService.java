package de.ei.eas2.rest.service.v2.partner;

import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateCreateRequest;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateUpdateRequest;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.PartnerCertService;
import de.ei.eas2.rest.service.v2.RestUtils;
import de.ei.eas2.rest.service.v2.ValidationException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Allows to validate the user input for creating or updating the partner certs
 */
@Service
public class PartnerCertificateValidationService {
	/**
	 * Resolves message keys in the language read from the properties when the service is built.
	 */
	private final MessageFactory msg;
	private final PartnerCertService partnerCertService;

	public PartnerCertificateValidationService(@Nonnull final PartnerCertService partnerCertService) {
		this.msg = new MessageFactory(PropertyReader.getEas2Language());
		this.partnerCertService = partnerCertService;
	}

	/**
	 * Verifies that the user input, used for creating a partner cert, is valid.
	 *
	 * @param createRequest The user input
	 * @param partnerId     The id of the partner used to get the certificate
	 * @throws SQLException If the validation fails
	 * @throws IOException  If the validation fails
	 */
	public void validate(@Nullable final PartnerCertificateCreateRequest createRequest, @Nonnull final String partnerId) throws SQLException, IOException {
		// Collects every problem per field so the caller gets all of them in one response instead
		// of failing on the first.
		HashMap<String, List<String>> errors = new HashMap<>();

		// A missing body cannot be checked field by field, so it fails at once with a single
		// message and no field map.
		if (Objects.isNull(createRequest)) {
			throw new ValidationException(msg.getString("Rest.PartnerCertificates.ErrorNullCertificate"));
		}

		if (StringUtils.isBlank(createRequest.getAlias())) {
			addError("alias", "Rest.PartnerCertificates.ErrorNullAlias", errors);
		}

		Date toUseFrom = null;
		try {
			// Any exception from parsing is swallowed; a bad date and an absent date both end up
			// as null and report the same error.
			toUseFrom = RestUtils.convertToDate(createRequest.getToUseFrom());
		} catch (Exception ex) {
			//an unparsable date is treated as missing
		}
		if (Objects.isNull(toUseFrom)) {
			addError("toUseFrom", "Rest.PartnerCertificates.ErrorNullToUseFrom", errors);
		}

		// Runs even when the alias is blank, so one request can get both the blank and the
		// duplicate message under "alias".
		if (partnerCertService.isCertAlreadyAssigned(createRequest.getAlias(), partnerId)) {
			addError("alias", "Rest.PartnerCertificates.AliasDuplicate", errors);
		}

		// Throws only if at least one field failed; a valid request returns normally.
		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartnerCertificate"), errors);
		}
	}

	/**
	 * Verifies that the user input, used for updating a partner cert, is valid.
	 *
	 * @param update The user input
	 * @throws SQLException If the validation fails
	 * @throws IOException  If the validation fails
	 */
	public void validate(@Nullable final PartnerCertificateUpdateRequest update) throws SQLException, IOException {
		// The update body carries no alias, so only the start date is checked.
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(update)) {
			throw new ValidationException(msg.getString("Rest.PartnerCertificates.ErrorNullCertificate"));
		}

		Date toUseFrom = null;
		try {
			toUseFrom = RestUtils.convertToDate(update.getToUseFrom());
		} catch (Exception ex) {
			//an unparsable date is treated as missing
		}
		if (Objects.isNull(toUseFrom)) {
			addError("toUseFrom", "Rest.PartnerCertificates.ErrorNullToUseFrom", errors);
		}

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartnerCertificate"), errors);
		}
	}

	/**
	 * Adds the given error to the error map.
	 *
	 * @param key      The name of the certificate attribute
	 * @param error    The error description.
	 * @param errorMap The map of errors.
	 */
	private void addError(@Nonnull final String key, @Nonnull final String error, @Nonnull final HashMap<String, List<String>> errorMap) {
		// Stores the localized text, not the key; one field can collect several messages.
		errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(msg.getString(error));
	}


}
