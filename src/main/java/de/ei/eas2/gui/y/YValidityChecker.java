package de.ei.eas2.gui.y;

/**
 * Source of already used values for {@link YTextField#registerValidityChecker(YValidityChecker)},
 * e.g. the list model of all partner or mail server IDs.
 */
public interface YValidityChecker {

	/**
	 * @return true if the value is already in use, i.e. not valid for a new entry
	 */
	boolean exists(String value);
}
