package de.ei.eas2.config;

import java.io.IOException;
import java.util.Map;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Sends the server settings an admin client adapts to, one "name TAB value" line each, ended by a
 * line "@DONE@": the licence flags, the interface, command-on-receive and GUI-policy flags, the
 * database schema generation and the generation of this config protocol.
 */
public class ServerSettingsSender extends ConfigCommandRunner {

	/** the generation of the config protocol; 23 brought the partner's stop-receiving flag */
	public static final int PROTOCOL_GENERATION = 23;

	public ServerSettingsSender(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		final LicenseManager licence = eas2s.getLicenseManager();
		// Map.entry throws on a null value. Map.ofEntries has no defined order, so the lines may
		// come in any order, and a client must look them up by name until "@DONE@".
		final Map<String, Object> settings = Map.ofEntries(
				Map.entry("licenseHttp", licence.isHttpModeAllowed()),
				Map.entry("licenseSmtp", licence.isSmtpModeAllowed()),
				Map.entry("secondaryInterfaceActive", PropertyReader.isSecondaryInterfaceRootActive()),
				Map.entry("commandOnReceiveActive", PropertyReader.isCommandOnReceiveActive()),
				Map.entry("guiPolicyOperatorMailMandatory", PropertyReader.isGuiPolicyOperatorMailMandatory()),
				Map.entry("guiPolicyCommandOnReceiveChecked", PropertyReader.isGuiPolicyCommandOnReceiveChecked()),
				Map.entry("guiPolicyCommandOnReceiveLocked", PropertyReader.isGuiPolicyCommandOnReceiveLocked()),
				Map.entry("guiPolicyCustomerNumberMandatory", PropertyReader.isGuiPolicyCustomerNumberMandatory()),
				Map.entry("clusterEdition", eas2s.isClusterEdition()),
				Map.entry("schemaGeneration", Database.getSchemaGeneration()),
				Map.entry("protocolGeneration", PROTOCOL_GENERATION));
		try {
			for (Map.Entry<String, Object> e : settings.entrySet()) {
				// Values go out as their toString, e.g. "licenseHttp\ttrue" or
				// "protocolGeneration\t23".
				h.writeString(e.getKey() + "\t" + e.getValue());
			}
			h.writeString("@DONE@");
		} catch (IOException e) {
			// Wrapped so the I/O failure reaches ConfigServer's catch.
			throw new CommandRunnerException(e);
		}
	}
}
