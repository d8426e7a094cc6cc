package de.ei.eas2.stats;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the per-partner statistics of this AS2 server (table PARTNER_STATUS): incoming
 * connections and, with incident handling on, the partner's incidents. A transaction without a
 * partner records nothing.
 */
public class PartnerStatusManager {

	private static final Logger logger = LoggerFactory.getLogger(PartnerStatusManager.class);

	private PartnerStatusManager() {
	}

	/**
	 * Counts an incoming connection that carried the transaction.
	 *
	 * @param remoteAddress the sender's IP address (or mail address)
	 * @param remoteServerIdentification the sender's user agent, null if unknown
	 */
	public static synchronized void recordIncomingTransfer(Transaction t, String remoteAddress, String remoteServerIdentification) {
		// Unlike the methods below, this accepts a null transaction and does not depend on
		// incident handling.
		if (t == null || t.getPid() == null) {
			return;
		}
		// synchronized on the class makes the read-modify-write of the record atomic within this
		// JVM only.
		final Database db = new Database();
		final PartnerStatus ps = db.getPartnerStatus(t.getPid(), serverId(t));
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		// Set at the first connection only, never overwritten later.
		if (ps.getFirstConnIncoming() == null) {
			ps.setFirstConnIncoming(now);
		}
		ps.setLastConnIncoming(now);
		ps.setLastIncomingIP(remoteAddress);
		// An unknown user agent keeps the last known one.
		if (remoteServerIdentification != null) {
			ps.setLastUserAgent(remoteServerIdentification);
		}
		ps.setConnCountIncoming(ps.getConnCountIncoming() + 1);
		// Only error-free received transactions update lastReceived; all others only count as a
		// connection.
		if ("R".equals(t.getDir()) && t.getError() == 0) {
			ps.setLastReceived(now);
		}
		db.updatePartnerStatus(ps);
	}

	/** records a successful transfer; a partner in an incident recovers from it */
	public static synchronized IncidentStatus recordErrorFreeTransfer(Transaction t) {
		if (t.getPid() == null || !PropertyReader.isIncidentHandlingEnabled()) {
			return new IncidentStatus(null, false, false);
		}
		final Database db = new Database();
		final PartnerStatus ps = db.getPartnerStatus(t.getPid(), serverId(t));
		// Read before the update, so recovered tells whether this very transfer ended the
		// incident.
		final boolean recovered = ps.getPartnerDown() != 0;
		if ("S".equals(t.getDir())) {
			ps.setLastSent(new Timestamp(System.currentTimeMillis()));
		}
		if (recovered) {
			logger.info("partner '{}' recovered from incident {}", t.getPid(), ps.getIncidentId());
			ps.setPartnerDown(0);
		}
		db.updatePartnerStatus(ps);
		return new IncidentStatus(ps, false, recovered);
	}

	/** records a failed transfer; a partner not yet in an incident gets a new one */
	public static synchronized IncidentStatus recordTransactionError(Transaction t) {
		if (t.getPid() == null || !PropertyReader.isIncidentHandlingEnabled()) {
			return new IncidentStatus(null, false, false);
		}
		final Database db = new Database();
		final PartnerStatus ps = db.getPartnerStatus(t.getPid(), serverId(t));
		// Only the first error opens an incident; later errors during it change nothing and write
		// nothing.
		final boolean newIncident = ps.getPartnerDown() == 0;
		if (newIncident) {
			ps.setPartnerDown(1);
			ps.setIncidentId(db.getNextIncidentId(t.getServerId()));
			ps.setIncidentCount(ps.getIncidentCount() + 1);
			ps.setIncidentCause(t.getDescr());
			logger.warn("partner '{}' - new incident {}: {}", t.getPid(), ps.getIncidentId(), t.getDescr());
			db.updatePartnerStatus(ps);
		}
		return new IncidentStatus(ps, newIncident, false);
	}

	private static long serverId(Transaction t) {
		// A transaction without a server id uses the record of server 0.
		return t.getServerId() == null ? 0 : t.getServerId();
	}
}
