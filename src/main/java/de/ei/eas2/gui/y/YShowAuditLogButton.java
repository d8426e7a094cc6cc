package de.ei.eas2.gui.y;

import javax.swing.JButton;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

/**
 * Button that opens the audit log of the object shown in a detail panel; the panel adds the action.
 */
public class YShowAuditLogButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so the language is read once when the class loads; a later language change does not
	 * relabel new buttons.
	 */
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	public YShowAuditLogButton() {
		super(msg.getString("Gui.YShowAuditLogButton.Text"));
	}
}
