package de.ei.eas2.gui.admin;

import java.io.IOException;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.ConnectionFactory;

/**
 * Administrative commands of the GUI.
 */
public class ModelAdmin {

	/**
	 * Lets the server mail the text to its operator (ADMIN-SEND_OPERATOR_MAIL); line breaks are
	 * sent as blanks, as the command is one line.
	 *
	 * @throws IOException also when the server could not send the mail
	 */
	public void sendOperatorMail(String text) throws IOException {
		// The fields are tab-separated: the command, the client name, then the text.
		final String reply = ConnectionFactory.sendCommand(
				"ADMIN-SEND_OPERATOR_MAIL\t" + PropertyReader.getEas2GuiClientName() + "\t" + text.replaceAll("[\r\n]+", " "));
		// Any reply but DONE is the server's error text, thrown as the message.
		if (!reply.equals("DONE")) {
			throw new IOException(reply);
		}
	}
}
