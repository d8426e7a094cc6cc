/*
 * Holds one row of per-partner connection statistics for one AS2 server and can merge rows from
 * several servers into a single total. A caller fills the fields through the setters and then
 * folds further rows into one object with updateFrom. updateFrom reads the other object's fields
 * directly and changes only this one. The two static helpers compare times so that a null time
 * counts as never having happened when the latest time is picked.
 */
package de.ei.eas2.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Connection statistics of one partner on one AS2 server (table PARTNER_STATUS).
 */
public class PartnerStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long as2ServerId;
	private String pid;
	private Timestamp firstConnOutgoing;
	private Timestamp firstConnIncoming;
	private Timestamp lastConnOutgoing;
	private Timestamp lastConnIncoming;
	private Timestamp lastSent;
	private Timestamp lastReceived;
	private String lastOutgoingIP;
	private String lastIncomingIP;
	private String lastUserAgent;
	private long connCountOutgoing;
	private long failCountOutgoing;
	private long connCountIncoming;
	/**
	 * Kept as an int so that a merge can take the largest value of all merged rows.
	 */
	private int partnerDown;
	private String incidentCause;
	private long incidentId;
	/**
	 * Decides in a merge which row's incident cause and ID are kept.
	 */
	private long incidentCount;
	/**
	 * Adds the statistics of another AS2 server: counters add up, the first times take the
	 * earliest, the last times the latest, with the address and agent of the latest connection.
	 */
	public void updateFrom(PartnerStatus o) {
		// The ID, server ID and pid are not touched by the merge, so the merged object keeps its
		// own.
		firstConnOutgoing = min(firstConnOutgoing, o.firstConnOutgoing);
		firstConnIncoming = min(firstConnIncoming, o.firstConnIncoming);
		// The comparison is strict, so on equal times this object keeps its own address. The
		// address only moves together with its time, so both always come from the same row.
		if (after(o.lastConnOutgoing, lastConnOutgoing)) {
			lastConnOutgoing = o.lastConnOutgoing;
			lastOutgoingIP = o.lastOutgoingIP;
		}
		if (after(o.lastConnIncoming, lastConnIncoming)) {
			lastConnIncoming = o.lastConnIncoming;
			lastIncomingIP = o.lastIncomingIP;
			lastUserAgent = o.lastUserAgent;
		}
		if (after(o.lastSent, lastSent)) {
			lastSent = o.lastSent;
		}
		if (after(o.lastReceived, lastReceived)) {
			lastReceived = o.lastReceived;
		}
		// Plain sums: 3 outgoing connections here plus 5 from the other row give 8.
		connCountOutgoing += o.connCountOutgoing;
		failCountOutgoing += o.failCountOutgoing;
		connCountIncoming += o.connCountIncoming;
		// A row reporting 1 against one reporting 0 leaves 1 in the merged object.
		partnerDown = Math.max(partnerDown, o.partnerDown);
		// Strict comparison: with equal counts this object's cause and ID stay, so the incident
		// fields always come from one row together.
		if (o.incidentCount > incidentCount) {
			incidentCause = o.incidentCause;
			incidentId = o.incidentId;
			incidentCount = o.incidentCount;
		}
	}

	/**
	 * Null-aware "later than": a null a is never later; a set a is later than a null b. For
	 * example, after(10:00, null) is true and after(null, 10:00) is false.
	 */
	private static boolean after(Timestamp a, Timestamp b) {
		return a != null && (b == null || a.after(b));
	}

	/**
	 * Traced: min(10:00, 09:00) finds a after b and returns 09:00; min(null, 09:00) falls through
	 * to b and gives 09:00; min(09:00, 09:00) is not after, so it returns a.
	 */
	private static Timestamp min(Timestamp a, Timestamp b) {
		return after(a, b) ? b : (a != null ? a : b);
	}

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

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public Timestamp getFirstConnOutgoing() {
		return firstConnOutgoing;
	}

	public void setFirstConnOutgoing(Timestamp firstConnOutgoing) {
		this.firstConnOutgoing = firstConnOutgoing;
	}

	public Timestamp getFirstConnIncoming() {
		return firstConnIncoming;
	}

	public void setFirstConnIncoming(Timestamp firstConnIncoming) {
		this.firstConnIncoming = firstConnIncoming;
	}

	public Timestamp getLastConnOutgoing() {
		return lastConnOutgoing;
	}

	public void setLastConnOutgoing(Timestamp lastConnOutgoing) {
		this.lastConnOutgoing = lastConnOutgoing;
	}

	public Timestamp getLastConnIncoming() {
		return lastConnIncoming;
	}

	public void setLastConnIncoming(Timestamp lastConnIncoming) {
		this.lastConnIncoming = lastConnIncoming;
	}

	public Timestamp getLastSent() {
		return lastSent;
	}

	public void setLastSent(Timestamp lastSent) {
		this.lastSent = lastSent;
	}

	public Timestamp getLastReceived() {
		return lastReceived;
	}

	public void setLastReceived(Timestamp lastReceived) {
		this.lastReceived = lastReceived;
	}

	public String getLastOutgoingIP() {
		return lastOutgoingIP;
	}

	public void setLastOutgoingIP(String lastOutgoingIP) {
		this.lastOutgoingIP = lastOutgoingIP;
	}

	public String getLastIncomingIP() {
		return lastIncomingIP;
	}

	public void setLastIncomingIP(String lastIncomingIP) {
		this.lastIncomingIP = lastIncomingIP;
	}

	public String getLastUserAgent() {
		return lastUserAgent;
	}

	public void setLastUserAgent(String lastUserAgent) {
		this.lastUserAgent = lastUserAgent;
	}

	public long getConnCountOutgoing() {
		return connCountOutgoing;
	}

	public void setConnCountOutgoing(long connCountOutgoing) {
		this.connCountOutgoing = connCountOutgoing;
	}

	public long getFailCountOutgoing() {
		return failCountOutgoing;
	}

	public void setFailCountOutgoing(long failCountOutgoing) {
		this.failCountOutgoing = failCountOutgoing;
	}

	public long getConnCountIncoming() {
		return connCountIncoming;
	}

	public void setConnCountIncoming(long connCountIncoming) {
		this.connCountIncoming = connCountIncoming;
	}

	public int getPartnerDown() {
		return partnerDown;
	}

	/**
	 * A merge keeps the larger of the two values, so a row's flag survives only if no merged row
	 * has a higher one.
	 */
	public void setPartnerDown(int partnerDown) {
		this.partnerDown = partnerDown;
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

	/**
	 * updateFrom compares this count across rows to choose which incident cause and ID survive.
	 */
	public void setIncidentCount(long incidentCount) {
		this.incidentCount = incidentCount;
	}
}
