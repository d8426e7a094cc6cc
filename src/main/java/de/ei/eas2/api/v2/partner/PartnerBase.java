package de.ei.eas2.api.v2.partner;

import java.util.List;

/**
 * Fields shared by all partner kinds in the REST API. Boolean flags map to the 0/1 columns of the
 * partner table.
 */
public abstract class PartnerBase {

	/**
	 * Transport of a partner: AS2 or plain HTTP, S/MIME mail or PGP mail.
	 */
	public enum Type {
		/**
		 * Finer than PartnerGetResponse.Type: HTTP covers both AS2 and plain HTTP, and mail is
		 * split into S/MIME and PGP.
		 */
		HTTP, SMTP_MIME, SMTP_PGP
	}

	private String from;
	private String to;
	private String retryPattern;
	private String description;
	/**
	 * Uses the nested enum of PartnerGetResponse shared by all partner DTOs; its constant order
	 * matches the stored values 0 to 3.
	 */
	private PartnerGetResponse.Status status;
	/**
	 * A partner may use several interfaces; each entry is one interface id.
	 */
	private List<String> interfaces;
	private String emailOperatorSend;
	/**
	 * Operator addresses per event: sending, receiving, MDN and dry run, each set separately.
	 */
	private String emailOperatorReceive;
	private String emailOperatorMdn;
	private String emailOperatorDryRun;
	/**
	 * Primitive flags: an omitted JSON field binds as false rather than null, matching the 0/1
	 * columns.
	 */
	private boolean sign;
	private boolean encrypt;
	private boolean compress;
	private boolean legacyMdn;
	/**
	 * The signature, MIC and cipher names are meant to come from the lists the certificate API
	 * offers as selectable for partners.
	 */
	private String signatureAlgorithm;
	private String micAlgorithm;
	private String cipher;
	/**
	 * Boxed, unlike the flags above, so an absent value stays null.
	 */
	private Boolean forceSingleFile;

	/**
	 * Own id (AS2 id or mail address) used as sender.
	 */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * The partner's id (AS2 id or mail address).
	 */
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Delays between send retries, e.g. "5,10,*"; "-" for a single try, empty for none.
	 */
	public String getRetryPattern() {
		return retryPattern;
	}

	public void setRetryPattern(String retryPattern) {
		this.retryPattern = retryPattern;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public PartnerGetResponse.Status getStatus() {
		return status;
	}

	public void setStatus(PartnerGetResponse.Status status) {
		this.status = status;
	}

	/**
	 * Ids of the interfaces the partner uses, e.g. "primary" or "primary.rest".
	 */
	public List<String> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(List<String> interfaces) {
		this.interfaces = interfaces;
	}

	public String getEmailOperatorSend() {
		return emailOperatorSend;
	}

	public void setEmailOperatorSend(String emailOperatorSend) {
		this.emailOperatorSend = emailOperatorSend;
	}

	public String getEmailOperatorReceive() {
		return emailOperatorReceive;
	}

	public void setEmailOperatorReceive(String emailOperatorReceive) {
		this.emailOperatorReceive = emailOperatorReceive;
	}

	public String getEmailOperatorMdn() {
		return emailOperatorMdn;
	}

	public void setEmailOperatorMdn(String emailOperatorMdn) {
		this.emailOperatorMdn = emailOperatorMdn;
	}

	public String getEmailOperatorDryRun() {
		return emailOperatorDryRun;
	}

	public void setEmailOperatorDryRun(String emailOperatorDryRun) {
		this.emailOperatorDryRun = emailOperatorDryRun;
	}

	public boolean isSign() {
		return sign;
	}

	public void setSign(boolean sign) {
		this.sign = sign;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public boolean isLegacyMdn() {
		return legacyMdn;
	}

	public void setLegacyMdn(boolean legacyMdn) {
		this.legacyMdn = legacyMdn;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getMicAlgorithm() {
		return micAlgorithm;
	}

	public void setMicAlgorithm(String micAlgorithm) {
		this.micAlgorithm = micAlgorithm;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}

	public Boolean getForceSingleFile() {
		return forceSingleFile;
	}

	public void setForceSingleFile(Boolean forceSingleFile) {
		this.forceSingleFile = forceSingleFile;
	}
}
