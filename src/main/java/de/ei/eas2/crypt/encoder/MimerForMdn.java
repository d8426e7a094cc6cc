package de.ei.eas2.crypt.encoder;

import java.io.ByteArrayInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Turns the MIME entity of an MDN (its header lines, an empty line, its body) into a MIME part,
 * keeping its bytes as they are, so it can be signed.
 */
public class MimerForMdn {
	private MimeBodyPart mimeBodyPart;

	public void process(byte[] entity) throws MessagingException {
		// Parses the header lines and the body from the bytes; an entity without the empty line
		// after its headers is not split as intended.
		mimeBodyPart = new MimeBodyPart(new ByteArrayInputStream(entity));
	}

	public MimeBodyPart getMimeBodyPart() {
		return mimeBodyPart;
	}
}
