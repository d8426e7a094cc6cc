package de.ei.eas2.config.partners;

import java.io.IOException;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends the connection statistics of one partner (token 1: its ID), summed over all AS2 servers, as
 * a serialized PartnerStatus.
 */
public class PartnerStatusGetter extends ConfigCommandRunner {

	public PartnerStatusGetter(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			// A missing token 1 throws ArrayIndexOutOfBoundsException, which ConfigServer logs.
			// The client then gets no reply.
			h.writeSerializedObject(db.getAccumulatedPartnerStatusForPresentation(commandTokens[1]));
		} catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
