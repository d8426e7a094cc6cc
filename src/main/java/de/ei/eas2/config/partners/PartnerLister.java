/*
 * Loads each partner ID from listPartners through getPartner, sorts the partners with their
 * natural ordering and writes them as one serialized object.
 */
package de.ei.eas2.config.partners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends all partners with their certificate assignments, sorted by their IDs, as one serialized
 * list.
 */
public class PartnerLister extends ConfigCommandRunner {

	public PartnerLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		final ArrayList<Partner> partners = new ArrayList<>();
		for (String pid : db.listPartners()) {
			final Partner p = db.getPartner(pid);
			// IDs for which getPartner returns null are left out of the list.
			if (p != null) {
				partners.add(p);
			}
		}
		// Collections.sort relies on Partner being Comparable.
		Collections.sort(partners);
		try {
			h.writeSerializedObject(partners);
		} catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
