/*
 * Adds connection data to the shared partner fields: host, port, path, credentials and two
 * optional switches. It is the common base of the HTTP and AS2 partner beans.
 */
package de.ei.eas2.api.v2.partner.http;

import de.ei.eas2.api.v2.partner.PartnerBase;

/**
 * Fields of a partner reached over HTTP(S), by AS2 or plain HTTP.
 */
public abstract class HttpPartnerBase extends PartnerBase {

	private String server;
	/**
	 * Primitive int, so a missing port reads as 0 rather than null.
	 */
	private int port;
	private String uri;
	private String user;
	private String password;
	/**
	 * ssl and multipartFormData are Boolean wrappers, so unlike port they can be left null when
	 * not given.
	 */
	private Boolean ssl;
	private Boolean multipartFormData;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getSsl() {
		return ssl;
	}

	public void setSsl(Boolean ssl) {
		this.ssl = ssl;
	}

	public Boolean getMultipartFormData() {
		return multipartFormData;
	}

	public void setMultipartFormData(Boolean multipartFormData) {
		this.multipartFormData = multipartFormData;
	}
}
