package de.ei.eas2.config.admin;

import java.io.IOException;

import javax.mail.MessagingException;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.MailHandler;

/**
 * Mails a text from an admin client (tokens: word, user, text) to the operator (mail.to) and
 * replies "DONE" or the error text.
 */
public class OperatorMailSender extends ConfigCommandRunner {

	public OperatorMailSender(IOHandler h, String command) {
		// A limit of 3 keeps TABs inside the text token. With fewer than three tokens,
		// commandTokens[2] throws and the client gets no reply.
		super(h, command, 3);
	}

	@Override
	public void run() {
		try {
			try {
				new AdminOperatorMail().send(commandTokens[1], commandTokens[2]);
				h.writeString("DONE");
			} catch (MessagingException e) {
				logger.warn("operator mail not sent", e);
				// String.valueOf sends "null" when the exception has no message, instead of
				// failing on a null reply.
				h.writeString(String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}

	/** e.g. subject "[EAS2] WARNING: message from admin client 'bob'" */
	private static final class AdminOperatorMail extends OperatorMail {

		void send(String user, String text) throws MessagingException {
			// No X- headers are set, since this mail belongs to no transaction.
			MailHandler.sendMail(PropertyReader.getMailTo(), null, null, null, null, null,
					subjectPrefixWithSeverity(SEVERITY.WARNING) + "message from admin client '" + user + "'", text, null, null);
		}
	}
}
