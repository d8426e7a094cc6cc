/*
 * Reads the administered server's settings once over a config connection into a name-to-value map,
 * then answers typed lookups from it; a missing flag reads as false and a missing generation as 0.
 */
package de.ei.eas2.gui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import de.ei.eas2.tcpip.IOHandler;

/**
 * The settings of the administered server that the GUI adapts to, read with the command
 * SERVER-GET_SETTINGS ("name TAB value" lines up to "@DONE@").
 */
public final class ServerSettings {

	private final Map<String, String> values = new HashMap<>();

	private ServerSettings() {
	}

	static ServerSettings read() throws IOException {
		final ServerSettings s = new ServerSettings();
		try (IOHandler h = ConnectionFactory.connectToConfigServer()) {
			h.writeString("SERVER-GET_SETTINGS");
			for (String line = h.readString(); !line.equals("@DONE@"); line = h.readString()) {
				// Splits at the first tab only, so a value may itself hold tabs; e.g. "a\tb\tc"
				// stores name a with value "b\tc".
				final String[] nameAndValue = line.split("\t", 2);
				if (nameAndValue.length < 2) {
					// A line without a tab aborts the whole read, with the line as the message.
					throw new IOException(line);
				}
				// A repeated name keeps its last value.
				s.values.put(nameAndValue[0], nameAndValue[1]);
			}
		}
		return s;
	}

	/**
	 * Only "true", in any letter case, gives true; an absent name or any other text gives false.
	 */
	private boolean is(String name) {
		return Boolean.parseBoolean(values.get(name));
	}

	public boolean isLicenseHttp() {
		return is("licenseHttp");
	}

	public boolean isLicenseSmtp() {
		return is("licenseSmtp");
	}

	public boolean isSecondaryInterfaceActive() {
		return is("secondaryInterfaceActive");
	}

	public boolean isCommandOnReceiveActive() {
		return is("commandOnReceiveActive");
	}

	public boolean isGuiPolicyOperatorMailMandatory() {
		return is("guiPolicyOperatorMailMandatory");
	}

	public boolean isGuiPolicyCommandOnReceiveChecked() {
		return is("guiPolicyCommandOnReceiveChecked");
	}

	public boolean isGuiPolicyCommandOnReceiveLocked() {
		return is("guiPolicyCommandOnReceiveLocked");
	}

	public boolean isGuiPolicyCustomerNumberMandatory() {
		return is("guiPolicyCustomerNumberMandatory");
	}

	public boolean isClusterEdition() {
		return is("clusterEdition");
	}

	/** the database schema generation, a number */
	public String getSchemaGeneration() {
		return values.getOrDefault("schemaGeneration", "0");
	}

	/** the generation of the server's config protocol */
	int getProtocolGeneration() {
		// Throws NumberFormatException when the server sends a value that is not a whole number.
		return Integer.parseInt(values.getOrDefault("protocolGeneration", "0"));
	}
}
