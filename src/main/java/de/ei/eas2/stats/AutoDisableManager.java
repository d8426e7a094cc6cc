package de.ei.eas2.stats;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.PartnerStatus;

/**
 * Keeps the outgoing failure counts that disable a partner once they pass partner.disable.threshold.
 */
public class AutoDisableManager {

	private AutoDisableManager() {
	}

	/**
	 * Clears the partner's outgoing failures and its down state on every AS2 server, as when an
	 * operator enables the partner again.
	 */
	public static void resetTransferFailureStats(String pid) {
		final Database db = new Database();
		for (PartnerStatus ps : db.selectAllPartnerStatusRecords()) {
			// Records of every server are fetched and filtered here; a null pid throws
			// NullPointerException.
			if (pid.equals(ps.getPid())) {
				ps.setFailCountOutgoing(0);
				ps.setPartnerDown(0);
				db.updatePartnerStatus(ps);
			}
		}
	}
}
