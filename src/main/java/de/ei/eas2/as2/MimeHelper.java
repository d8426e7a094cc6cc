package de.ei.eas2.as2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Turns MIME messages into the plain parts that are saved or read.
 */
public class MimeHelper {

	private MimeHelper() {
	}

	/**
	 * The leaf parts of a MIME part in their order: a multipart gives the parts of all its
	 * (nested) multiparts, any other part gives itself.
	 *
	 * @throws IllegalArgumentException when the part cannot be read
	 */
	public static ArrayList<BinaryMailBodyPart> convMime2BinParts(MimePart part) {
		ArrayList<BinaryMailBodyPart> parts = new ArrayList<>();
		try {
			addParts(part, parts);
		} catch (MessagingException | IOException e) {
			// Checked read errors are wrapped in an unchecked exception.
			throw new IllegalArgumentException("cannot read MIME parts: " + e.getMessage(), e);
		}
		return parts;
	}

	private static void addParts(MimePart part, ArrayList<BinaryMailBodyPart> parts) throws MessagingException, IOException {
		// A multipart whose content is not a Multipart is taken as a leaf part.
		if (part.isMimeType("multipart/*")) {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart mp = (Multipart) content;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					// Body parts that are not MimeParts are skipped.
					if (bp instanceof MimePart) {
						addParts((MimePart) bp, parts);
					}
				}
				return;
			}
		}
		byte[] data;
		try (InputStream in = part.getInputStream()) {
			// getInputStream gives the content with its transfer encoding removed.
			data = in.readAllBytes();
		}
		String name = part.getFileName();
		if (name != null) {
			try {
				// RFC 2047 encoded names are decoded. An unknown charset leaves the name encoded.
				name = MimeUtility.decodeText(name);
			} catch (UnsupportedEncodingException e) {
				// keep the encoded name
			}
		}
		parts.add(new BinaryMailBodyPart(data, name, part.getContentType(), part.getContentID()));
	}

	/**
	 * One leaf part: its decoded content, file name, raw Content-Type and Content-ID. Equal only to
	 * itself.
	 */
	public static class BinaryMailBodyPart {
		private final byte[] content;
		private final String name;
		private final String type;
		private final String id;

		public BinaryMailBodyPart(byte[] content, String name, String type, String id) {
			this.content = content;
			this.name = name;
			this.type = type;
			this.id = id;
		}

		/** the content with its transfer encoding removed */
		public byte[] getContent() {
			return content;
		}

		/** the file name (Content-Disposition filename or Content-Type name), or null */
		public String getName() {
			return name;
		}

		/** the Content-Type as given */
		public String getType() {
			return type;
		}

		/** the Content-ID, or null */
		public String getId() {
			return id;
		}
	}
}
