/*
 * Runs an SMTP server whose factory builds one handler per mail. Each handler ignores the sender,
 * the recipients and the end of the mail. Only the data step does work: it parses the raw stream
 * into a MimeMessage and processes it.
 */
package de.ei.eas2.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

import de.ei.eas2.common.PropertyReader;

/**
 * Receives AS2 mails over SMTP on connection.smtp.port and hands each one to a
 * MimeMessageProcessor; connections past limit.incoming.smtp are refused.
 */
public class SmtpReceiver implements MessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(SmtpReceiver.class);

	/**
	 * The context is not kept. The constructor only makes SmtpReceiver::new fit the server's
	 * handler factory.
	 */
	private SmtpReceiver(MessageContext context) {
	}

	/** starts the SMTP listener */
	public static void start() {
		final SMTPServer server = new SMTPServer(SmtpReceiver::new);
		server.setPort(Integer.parseInt(PropertyReader.getConnSmtpPort()));
		server.setMaxConnections(Integer.parseInt(PropertyReader.getLimitIncomingSmtp()));
		server.start();
		logger.info("SMTP listening on port {}", server.getPort());
	}

	@Override
	public void from(String from) {
	}

	@Override
	public void recipient(String recipient) {
	}

	@Override
	public void data(InputStream data) throws IOException {
		try {
			// A session with empty properties is used only to parse. Processing runs inside the
			// SMTP data step, before the reply.
			new MimeMessageProcessor(new MimeMessage(Session.getInstance(new Properties()), data)).process();
		} catch (MessagingException e) {
			logger.warn("mail not processed", e);
			// Reply 554 is a permanent failure, so the sending server sees the mail as not
			// accepted.
			throw new RejectException(554, e.getMessage());
		}
	}

	@Override
	public void done() {
	}
}
