/*
 * Checks REST create and update requests for email, EAS2 and HTTP partners and rejects invalid
 * ones with a single ValidationException. Each public validate overload throws at once on a null
 * request. Otherwise it collects translated messages in a map from attribute name to a list of
 * texts, and throws only after every check has run, so the caller sees all problems together.
 * Create overloads add id, duplicate and customer-number checks. Every overload then passes
 * through validateEmailPartnerBase or validateHttpPartnerBase, and both of these end in
 * validatePartnerBase for the fields shared by all partner kinds. Mail server ids and interface
 * names are looked up through the injected services at validation time.
 */
package de.ei.eas2.rest.service.v2.partner;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerCreateRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerBase;
import de.ei.eas2.api.v2.partner.email.EmailPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerBase;
import de.ei.eas2.api.v2.partner.http.HttpPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerUpdateRequest;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailServerService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.rest.service.v2.RestUtils;
import de.ei.eas2.rest.service.v2.ValidationException;
import de.ei.eas2.rest.service.v2.interfaces.InterfaceService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Allows to validate the user input for creating or updating a partner
 */
@Service
public class PartnerValidationService {
	/**
	 * Accepts either a lone "-" or a comma-separated list of digit groups that may end with ",*".
	 * Because matches() needs the whole string to match, "7" and "5,10,30,*" pass, while "5,,10",
	 * "*", "-5" and "5,*,10" fail.
	 */
	private static final Pattern RETRY_PATTERN = Pattern.compile("^-|(?:\\d+(?:,\\d+)*)(?:,\\*)?$");

	/**
	 * Built here rather than injected; duplicate lookups read it through getDatabase(), which is
	 * protected, so a subclass can supply another instance.
	 */
	private final Database db;
	/**
	 * Translates message keys into the language read from the properties once, when this service
	 * is built; addError resolves each key through it at the moment the error is added.
	 */
	private final MessageFactory msg;

	private final InterfaceService interfaceService;
	private final MailServerService mailServerService;

	public PartnerValidationService(@Nonnull final InterfaceService interfaceService, @Nonnull final MailServerService mailServerService) {
		this.db = new Database();
		this.msg = new MessageFactory(PropertyReader.getEas2Language());
		this.interfaceService = interfaceService;
		this.mailServerService = mailServerService;
	}

	/**
	 * Verifies that the user input, used for creating an email partner, is valid.
	 *
	 * @throws SQLException If the validation fails
	 * @throws IOException  If the validation fails
	 */
	public void validate(@Nullable final EmailPartnerCreateRequest partner) throws SQLException, IOException {
		// Keyed by attribute name; each list keeps its messages in the order the checks ran.
		HashMap<String, List<String>> errors = new HashMap<>();

		// A null request cannot be checked field by field, so it fails at once, with a general
		// message and no per-field map.
		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}
		// StringUtils.isBlank treats null, empty and whitespace-only ids alike.
		if (StringUtils.isBlank(partner.getId())) {
			addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
		}

		// The duplicate lookup still runs when the id was blank, because the check above only
		// records an error and does not return.
		Partner dbPartner = getDatabase().getPartner(partner.getId());
		if (!Objects.isNull(dbPartner)) {
			addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
		}
		// A customer number is required only when this policy property is set; otherwise any
		// value, including none, passes.
		if (PropertyReader.isGuiPolicyCustomerNumberMandatory()) {
			if (StringUtils.isBlank(partner.getCustomerNumber())) {
				addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
			}
		}

		//validate other partner attributes.
		validateEmailPartnerBase(partner, errors);

		// Thrown only after all checks, so one response lists every invalid field of the request.
		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
		}
	}

	/**
	 * Updates skip the id, duplicate and customer-number rules and check only the shared
	 * email-partner fields.
	 */
	public void validate(EmailPartnerUpdateRequest partner) throws SQLException, IOException {
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}

		validateEmailPartnerBase(partner, errors);

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
		}
	}

	/**
	 * Verifies that the user input, used for creating a partner, is valid.
	 *
	 * @throws SQLException If the validation fails
	 * @throws IOException  If the validation fails
	 */
	public void validate(@Nullable final Eas2PartnerCreateRequest partner) throws SQLException, IOException {
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}
		if (StringUtils.isBlank(partner.getId())) {
			addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
		}

		Partner dbPartner = getDatabase().getPartner(partner.getId());
		if (!Objects.isNull(dbPartner)) {
			addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
		}
		if (PropertyReader.isGuiPolicyCustomerNumberMandatory()) {
			if (StringUtils.isBlank(partner.getCustomerNumber())) {
				addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
			}
		}
		// EAS2 partners check ackMode and mdnEmail here because validateHttpPartnerBase, unlike
		// the email variant, does not cover them.
		if (Objects.isNull(partner.getAckMode())) {
			addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
		}
		if (!RestUtils.validateEmail(partner.getMdnEmail(), false)) {
			addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}

		//validate other partner attributes.
		validateHttpPartnerBase(partner, errors);

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
		}
	}

	/**
	 * The same checks as the EAS2 create overload, minus the id, duplicate and customer-number
	 * rules.
	 */
	public void validate(@Nullable final Eas2PartnerUpdateRequest partner) throws SQLException, IOException {
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}
		if (Objects.isNull(partner.getAckMode())) {
			addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
		}
		if (!RestUtils.validateEmail(partner.getMdnEmail(), false)) {
			addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}

		//validate other partner attributes.
		validateHttpPartnerBase(partner, errors);

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
		}
	}

	/**
	 * Verifies that the user input, used for creating a partner, is valid.
	 *
	 * @throws SQLException If the validation fails
	 * @throws IOException  If the validation fails
	 */
	public void validate(@Nullable final HttpPartnerCreateRequest partner) throws SQLException, IOException {
		// Unlike the EAS2 create check, no ackMode or mdnEmail rule is applied to HTTP partners.
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}
		if (StringUtils.isBlank(partner.getId())) {
			addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
		}

		Partner dbPartner = getDatabase().getPartner(partner.getId());
		if (!Objects.isNull(dbPartner)) {
			addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
		}
		if (PropertyReader.isGuiPolicyCustomerNumberMandatory()) {
			if (StringUtils.isBlank(partner.getCustomerNumber())) {
				addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
			}
		}

		//Validate other partner attributes
		validateHttpPartnerBase(partner, errors);

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
		}
	}

	/**
	 * HTTP updates get only the server, port and shared base-field checks.
	 */
	public void validate(@Nullable final HttpPartnerUpdateRequest partner) throws SQLException, IOException {
		HashMap<String, List<String>> errors = new HashMap<>();

		if (Objects.isNull(partner)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
		}

		validateHttpPartnerBase(partner, errors);

		if (!CollectionUtils.isEmpty(errors)) {
			throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
		}
	}

	/* Validation of inner attributes */

	private void validateEmailPartnerBase(EmailPartnerBase partner, HashMap<String, List<String>> errors) throws SQLException, IOException {

		// From and to addresses are checked with the flag true, while the mdn and operator
		// addresses pass false; what each flag allows is decided inside RestUtils.validateEmail.
		if (!RestUtils.validateEmail(partner.getFrom(), true)) {
			addError("from", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		if (!RestUtils.validateEmail(partner.getTo(), true)) {
			addError("to", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		// Same ackMode rule that the EAS2 overloads apply directly, kept here for both email
		// create and email update.
		if (Objects.isNull(partner.getAckMode())) {
			addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
		}
		if (!RestUtils.validateEmail(partner.getMdnEmail(), false)) {
			addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		// A blank server name is not checked at all; a given one must equal the sid of one of the
		// servers returned by getMailServers(null), case-sensitively, since String.equals is used.
		String emailServer = partner.getEmailServer();
		if (StringUtils.isNotBlank(emailServer)) {
			// The server list is fetched again on each call. On a miss, the message is formatted
			// with the name and stored through addLocalizedError, since it is already translated.
			if (mailServerService.getMailServers(null).stream().noneMatch(ms -> emailServer.equals(ms.getSid()))) {
				//There is no mail server with the given name
				addLocalizedError("emailServer", String.format(msg.getString("Rest.Partners.ErrorInvalidEmailServer"), emailServer), errors);
			}
		}

		// Finishes with the checks shared by every partner kind.
		validatePartnerBase(partner, errors);
	}

	private void validateHttpPartnerBase(HttpPartnerBase partner, HashMap<String, List<String>> errors) {
		// Only null is rejected here; an empty or blank server string passes this check.
		if (Objects.isNull(partner.getServer())) {
			addError("server", "Rest.Partners.ErrorNullServer", errors);
		}
		// Only negative ports are rejected; 0 and any positive value pass.
		if (partner.getPort() < 0) {
			addError("port", "Rest.Partners.ErrorInvalidPort", errors);
		}

		validatePartnerBase(partner, errors);
	}

	private void validatePartnerBase(PartnerBase partner, HashMap<String, List<String>> errors) {
		if (Objects.isNull(partner.getStatus())) {
			addError("status", "Rest.Partners.ErrorNullStatus", errors);
		}
		// A blank retry pattern is allowed and skips the regex entirely.
		if (StringUtils.isNotBlank(partner.getRetryPattern())) {
			if (!RETRY_PATTERN.matcher(partner.getRetryPattern()).matches()) {
				addError("retryPattern", "Gui.DetailsPartners.ErrorRetryPattern", errors);
			}
		}
		// CollectionUtils.isEmpty treats null like an empty list, so both report the
		// empty-interfaces error.
		if (CollectionUtils.isEmpty(partner.getInterfaces())) {
			addError("interfaces", "Rest.Partners.ErrorEmptyInterfaces", errors);
		} else {
			//Check that all given interfaces exist.
			List<String> invalidInterfaces = partner.getInterfaces().stream().filter(s -> !interfaceService.contains(s)).toList();
			// Unknown names are joined into one message: for ["A","X","Y"] where only A exists,
			// the template is formatted with "X, Y"; a repeated unknown name appears once per
			// occurrence.
			if (!CollectionUtils.isEmpty(invalidInterfaces)) {
				String message = String.format(msg.getString("Rest.Partners.ErrorInvalidInterfaces"), String.join(", ", invalidInterfaces));
				addLocalizedError("interfaces", message, errors);
			}
		}
		// Each operator address is checked on its own with the flag false, so several bad
		// addresses produce several map keys.
		if (!RestUtils.validateEmail(partner.getEmailOperatorSend(), false)) {
			addError("emailOperatorSend", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		if (!RestUtils.validateEmail(partner.getEmailOperatorReceive(), false)) {
			addError("emailOperatorReceive", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		if (!RestUtils.validateEmail(partner.getEmailOperatorMdn(), false)) {
			addError("emailOperatorMdn", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
		if (!RestUtils.validateEmail(partner.getEmailOperatorDryRun(), false)) {
			addError("emailOperatorDryRun", "Gui.ButtonsCerts.Error.MailAddress", errors);
		}
	}

	/* Helper methods */

	protected Database getDatabase() {
		// Every duplicate-id lookup in the create overloads goes through this accessor.
		return this.db;
	}

	/**
	 * Adds the given error to the error map.  The given error represents a message key from
	 * the translation file.
	 *
	 * @param key      The name of the partner attribute
	 * @param error    The error description.
	 * @param errorMap The map of errors.
	 */
	private void addError(@Nonnull final String key, @Nonnull final String error, @Nonnull final HashMap<String, List<String>> errorMap) {
		// computeIfAbsent creates the list on the first error for an attribute, so later errors
		// for the same key append rather than replace it; the key is translated now, not when the
		// exception is rendered.
		errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(msg.getString(error));
	}

	/**
	 * Adds the given error to the error map.  The given error is already localized.
	 *
	 * @param key            The name of the partner attribute
	 * @param localizedError The error description.
	 * @param errorMap       The map of errors.
	 */
	private void addLocalizedError(@Nonnull final String key, @Nonnull final String localizedError, @Nonnull final HashMap<String, List<String>> errorMap) {
		// Used for text already built with String.format around a translated template, so it is
		// stored as given, without a second lookup.
		errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(localizedError);
	}

}
