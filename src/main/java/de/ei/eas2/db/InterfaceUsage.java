package de.ei.eas2.db;

/**
 * Which interface roots a partner or transaction uses (0 or 1 each).
 */
public interface InterfaceUsage {

	/**
	 * Partner.setInterfaceUsage copies all six of these values.
	 */
	int getPrimaryInterfaceUsed();

	int getSecondaryInterfaceUsed();

	int getPrimaryRestInterfaceUsed();

	int getSecondaryRestInterfaceUsed();

	int getTertiaryRestInterfaceUsed();

	int getQuaternaryRestInterfaceUsed();
}
