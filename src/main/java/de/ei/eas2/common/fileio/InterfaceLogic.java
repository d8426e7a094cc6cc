package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;

/**
 * The provider modes of the interface logic, set by interface.out.logic.version and
 * interface.in.logic.version (which exist in the Connect edition only): 1 = single provider,
 * 2 = full multi provider, 3 = restricted multi provider.
 */
public class InterfaceLogic {

	private InterfaceLogic() {
	}

	public static boolean isSingleProviderModeForSend() {
		// The setting is compared as a string. An unset value matches no mode, so all four checks
		// answer false.
		return "1".equals(PropertyReader.getInterfaceOutLogicVersion());
	}

	public static boolean isSingleProviderModeForRecv() {
		return "1".equals(PropertyReader.getInterfaceInLogicVersion());
	}

	public static boolean isFullMultiProviderModeForRecv() {
		return "2".equals(PropertyReader.getInterfaceInLogicVersion());
	}

	public static boolean isRestrictedMultiProviderModeForRecv() {
		return "3".equals(PropertyReader.getInterfaceInLogicVersion());
	}
}
