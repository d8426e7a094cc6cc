package de.ei.eas2.stats;

import de.ei.eas2.db.PartnerStatus;

/**
 * What a recorded transfer did to the partner's incident state.
 */
public class IncidentStatus {

	private final PartnerStatus partnerStatus;
	private final boolean newIncident;
	private final boolean recovered;

	/**
	 * Package-private: only the stats classes create it; PartnerStatusManager never sets both
	 * newIncident and recovered.
	 */
	IncidentStatus(PartnerStatus partnerStatus, boolean newIncident, boolean recovered) {
		this.partnerStatus = partnerStatus;
		this.newIncident = newIncident;
		this.recovered = recovered;
	}

	/** true when this error put the partner into a new incident */
	public boolean isNewIncident() {
		return newIncident;
	}

	/** true when this error-free transfer ended the partner's incident */
	public boolean hasRecoveredFromIncident() {
		return recovered;
	}

	/** the partner's status after the transfer; null when nothing was recorded */
	public PartnerStatus getPartnerStatus() {
		return partnerStatus;
	}
}
