package de.ei.eas2.gui.admin;

/**
 * Holds the model that sends a message to the server's operator, which the partner form uses.
 */
public class AdminTab {

	/**
	 * Made with the tab; unlike the other tabs, nothing is read from the server here.
	 */
	private final ModelAdmin adminModel = new ModelAdmin();

	public ModelAdmin getAdminModel() {
		return adminModel;
	}
}
