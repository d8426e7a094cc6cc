package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mails over SMTP: by default through the server of the mail.* settings (mail.host,
 * mail.port, mail.user, mail.passwd, mail.ssl, mail.ssl.method, mail.from), or through a
 * configured mail server.
 */
public class MailHandler {

	private static final Logger logger = LoggerFactory.getLogger(MailHandler.class);

	private MailHandler() {
	}

	/**
	 * Sends a text mail. Address arguments may hold comma-separated lists; null arguments are left
	 * out. Without a recipient or a mail host nothing is sent.
	 *
	 * @param from the sender, null for mail.from
	 * @param mailSrv the SMTP server to use, null for the mail.* settings
	 * @param attachment a file to attach, or null
	 * @param xHeaders extra headers, e.g. X-EAS2-Transaction-Id; may be null
	 */
	public static void sendMail(String to, String cc, String bcc, String from, String replyTo, MailSrv mailSrv,
			String subject, String body, File attachment, Map<String, String> xHeaders) throws MessagingException {
		// A blank or null recipient only logs and returns, with no exception, so the caller cannot
		// tell a skipped mail from a sent one.
		if (to == null || to.isBlank()) {
			logger.warn("no recipient configured - mail '{}' not sent", subject);
			return;
		}
		// All five connection values come from the same source, so a mail server's fields are
		// never mixed with the mail.* settings.
		final String host = mailSrv != null ? mailSrv.getHost() : PropertyReader.getMailHost();
		final String port = mailSrv != null ? String.valueOf(mailSrv.getPort()) : PropertyReader.getMailPort();
		final String user = mailSrv != null ? mailSrv.getUser() : PropertyReader.getMailUser();
		final String passwd = mailSrv != null ? mailSrv.getPasswd() : PropertyReader.getMailPasswd();
		final boolean ssl = mailSrv != null ? mailSrv.getSsl() != 0 : PropertyReader.isMailSsl();
		// Only a null host stops here; a blank host goes on to the connection attempt.
		if (host == null) {
			logger.warn("no mail host configured - mail '{}' not sent", subject);
			return;
		}

		final Properties props = new Properties();
		props.put("mail.smtp.host", host);
		if (port != null) {
			props.put("mail.smtp.port", port);
		}
		// Passed to JavaMail as they stand, which reads both in milliseconds.
		putIfSet(props, "mail.smtp.connectiontimeout", PropertyReader.getSmtpConnectTimeout());
		putIfSet(props, "mail.smtp.timeout", PropertyReader.getSmtpReadTimeout());
		// The same user decides below whether Transport.send gets credentials.
		if (user != null) {
			props.put("mail.smtp.auth", "true");
		}
		if (ssl) {
			// A mail server from the database always gets implicit SSL; STARTTLS is chosen only
			// through mail.ssl.method. Required STARTTLS makes the send fail rather than go on in
			// plain text.
			final String method = mailSrv != null ? null : PropertyReader.getMailSslMethod();
			if (method != null && (method.equalsIgnoreCase("STARTTLS") || method.equalsIgnoreCase("TLS"))) {
				props.put("mail.smtp.starttls.enable", "true");
				props.put("mail.smtp.starttls.required", "true");
			} else {
				props.put("mail.smtp.ssl.enable", "true");
			}
		}
		// A fresh session per call, so the properties of one server never carry over to the next
		// mail.
		final Session session = Session.getInstance(props);

		final MimeMessage msg = new MimeMessage(session);
		final String sender = from != null ? from : PropertyReader.getMailFrom();
		if (sender != null) {
			msg.setFrom(new InternetAddress(sender));
		} else {
			// Without a sender, JavaMail takes the local address from the session.
			msg.setFrom();
		}
		// A malformed address list throws AddressException, a MessagingException.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null) {
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		if (replyTo != null) {
			msg.setReplyTo(InternetAddress.parse(replyTo));
		}
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		// With an attachment the mail becomes multipart/mixed: the text first, then the file.
		if (attachment == null) {
			msg.setText(body, "UTF-8");
		} else {
			final MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			final MimeBodyPart file = new MimeBodyPart();
			try {
				file.attachFile(attachment);
			} catch (IOException e) {
				// Wrapped so callers only have to handle MessagingException.
				throw new MessagingException("cannot attach " + attachment, e);
			}
			msg.setContent(new MimeMultipart(text, file));
		}
		if (xHeaders != null) {
			for (Map.Entry<String, String> h : xHeaders.entrySet()) {
				// Null values are skipped; setHeader replaces a header of that name set above.
				if (h.getValue() != null) {
					msg.setHeader(h.getKey(), h.getValue());
				}
			}
		}
		try {
			if (user != null) {
				Transport.send(msg, user, passwd);
			} else {
				Transport.send(msg);
			}
			logger.info("mail '{}' sent to {}", subject, to);
		} catch (MessagingException e) {
			// Logged here and rethrown, so the caller still sees the failure.
			logger.error("mail '{}' to {} could not be sent: {}", subject, to, e.getMessage());
			throw e;
		}
	}

	private static void putIfSet(Properties props, String key, String value) {
		if (value != null) {
			props.put(key, value);
		}
	}
}
