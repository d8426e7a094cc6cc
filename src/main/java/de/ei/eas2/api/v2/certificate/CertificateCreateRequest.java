package de.ei.eas2.api.v2.certificate;

import org.springframework.web.multipart.MultipartFile;

/**
 * Multipart form for importing a certificate. With privateFlag true, data is a keystore holding a
 * private key, opened with password; otherwise data is a public certificate or, with
 * certificateReply true, the CA's reply for an existing private key.
 */
public class CertificateCreateRequest {

	private String alias;
	/**
	 * A keystore when privateFlag is true, otherwise a public certificate or a CA reply.
	 */
	private MultipartFile data;
	/**
	 * Only needed to open the keystore when privateFlag is true.
	 */
	private String password;
	/**
	 * Boxed, so a form without this field binds null rather than false, and readers must treat
	 * null as not set.
	 */
	private Boolean certificateReply;
	private String operatorEmail;
	private String description;
	/**
	 * Boxed like certificateReply: an absent field stays null instead of false.
	 */
	private Boolean privateFlag;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public MultipartFile getData() {
		return data;
	}

	public void setData(MultipartFile data) {
		this.data = data;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getCertificateReply() {
		return certificateReply;
	}

	public void setCertificateReply(Boolean certificateReply) {
		this.certificateReply = certificateReply;
	}

	public String getOperatorEmail() {
		return operatorEmail;
	}

	public void setOperatorEmail(String operatorEmail) {
		this.operatorEmail = operatorEmail;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getPrivateFlag() {
		return privateFlag;
	}

	public void setPrivateFlag(Boolean privateFlag) {
		this.privateFlag = privateFlag;
	}
}
