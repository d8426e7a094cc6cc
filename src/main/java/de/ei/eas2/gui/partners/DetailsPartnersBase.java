package de.ei.eas2.gui.partners;

import java.awt.Container;

import javax.swing.JDialog;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;

/**
 * A partner detail form: read-only beside the partner list, or editable in a dialog whose caller
 * verifies, reads and saves the values.
 */
public abstract class DetailsPartnersBase {

	/**
	 * The panel to place in the tab or the dialog.
	 */
	public abstract Container getContainer();

	/** the index of the tab shown, so that the next dialog can open on it */
	public abstract int getCurrentlySelectedDetailsTab();

	public abstract boolean isPartnerConfiguredForSmtp();

	/** shows the partner; null shows the defaults */
	public abstract void setValues(Partner p);

	/**
	 * Kept apart from setValues; ModelPartners reads the status with its own command.
	 */
	public abstract void setStatistics(PartnerStatus ps);

	/** whether held transactions of the partner are to be released after saving */
	public abstract boolean isReleaseTransactionsOnSave();

	/** a new partner holding the values of the form */
	public abstract Partner getValues();

	/**
	 * Checks the values; the first error is shown and its field gets the focus.
	 *
	 * @return true when the values can be saved
	 */
	public abstract boolean verifyDialog(JDialog parent);
}
