/*
 * Mutable holder for one MAILSRV row. It is Serializable and compared with JaVers, which ignores
 * its id and version, so a diff shows only changed settings.
 */
package de.ei.eas2.db;

import java.io.Serializable;

import org.javers.core.metamodel.annotation.DiffIgnore;

/**
 * A mail server for sending (bit 1 of TYPE: SMTP) or fetching (bit 2: POP3) AS2 mails (table MAILSRV).
 */
public class MailSrv implements VersionAware, Serializable {

	/**
	 * Fixed, so deserialization does not depend on a fingerprint computed from the class.
	 */
	private static final long serialVersionUID = 1L;

	private String sid;
	/**
	 * Holds the bit flags described on the class; with both bits set, the row describes a server
	 * used for both sending and fetching.
	 */
	private int type;
	private String host;
	private int port;
	private String user;
	private String passwd;
	private int ssl;
	private int method;
	private int retrieve;
	private String descr;
	/**
	 * There is no setter: the name id lets Identifier.ID_FIELD_FILTER find the field, so it can be
	 * set by reflection.
	 */
	@DiffIgnore
	private Long id;
	@DiffIgnore
	@Version
	private Long version;

	public Long getId() {
		return id;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getSsl() {
		return ssl;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getRetrieve() {
		return retrieve;
	}

	public void setRetrieve(int retrieve) {
		this.retrieve = retrieve;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
}
