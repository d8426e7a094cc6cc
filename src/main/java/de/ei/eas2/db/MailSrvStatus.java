/*
 * Mutable holder for one MAILSRV_STATUS row, describing a mail server sid and protocol as seen
 * from one AS2 server. It keeps first and last connection times, the time of the last mail,
 * connection and failure counters, a down flag and the latest incident data.
 */
package de.ei.eas2.db;

import java.sql.Timestamp;

/**
 * Connection statistics of one mail server and protocol on one AS2 server (table MAILSRV_STATUS).
 */
public class MailSrvStatus {

	private long id;
	/**
	 * A primitive long, so an unset value reads as 0, never as null.
	 */
	private long as2ServerId;
	private String sid;
	private String protocol;
	/**
	 * The timestamps are objects and stay null until set, e.g. lastMail before any mail was
	 * handled. The counters below are primitives that start at 0.
	 */
	private Timestamp firstConn;
	private Timestamp lastConn;
	private Timestamp lastMail;
	private long connCount;
	private long failCount;
	private int serverDown;
	private String incidentCause;
	/**
	 * incidentId and incidentCount are primitives too, so 0 is what an unset value looks like.
	 */
	private long incidentId;
	private long incidentCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAs2ServerId() {
		return as2ServerId;
	}

	public void setAs2ServerId(long as2ServerId) {
		this.as2ServerId = as2ServerId;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Timestamp getFirstConn() {
		return firstConn;
	}

	public void setFirstConn(Timestamp firstConn) {
		this.firstConn = firstConn;
	}

	public Timestamp getLastConn() {
		return lastConn;
	}

	public void setLastConn(Timestamp lastConn) {
		this.lastConn = lastConn;
	}

	public Timestamp getLastMail() {
		return lastMail;
	}

	public void setLastMail(Timestamp lastMail) {
		this.lastMail = lastMail;
	}

	public long getConnCount() {
		return connCount;
	}

	public void setConnCount(long connCount) {
		this.connCount = connCount;
	}

	public long getFailCount() {
		return failCount;
	}

	public void setFailCount(long failCount) {
		this.failCount = failCount;
	}

	public int getServerDown() {
		return serverDown;
	}

	public void setServerDown(int serverDown) {
		this.serverDown = serverDown;
	}

	public String getIncidentCause() {
		return incidentCause;
	}

	public void setIncidentCause(String incidentCause) {
		this.incidentCause = incidentCause;
	}

	public long getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(long incidentId) {
		this.incidentId = incidentId;
	}

	public long getIncidentCount() {
		return incidentCount;
	}

	public void setIncidentCount(long incidentCount) {
		this.incidentCount = incidentCount;
	}
}
