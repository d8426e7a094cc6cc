package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.FileTypeCombo;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Makes a MIME part from a file's content, with the file's content type and name.
 */
public class Mimer {
	private FileTypeCombo fileInfo;
	private MimeBodyPart mimeBodyPart;

	/** the name and content type of the next file */
	public void setFileInfo(FileTypeCombo fileInfo) {
		this.fileInfo = fileInfo;
	}

	/** makes the part for the file's content */
	public void process(byte[] data) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		// setFileInfo must have been called first; with no file info this throws a
		// NullPointerException.
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, fileInfo.getContentType())));
		part.setHeader("Content-Type", fileInfo.getContentType());
		if (fileInfo.getFilename() != null && !fileInfo.getFilename().isEmpty()) {
			part.setFileName(fileInfo.getFilename());
		}
		// Declares the content unencoded, so the bytes go out as given, with no transfer encoding
		// applied.
		part.setHeader("Content-Transfer-Encoding", "binary");
		mimeBodyPart = part;
	}

	/** the part, to be used as it is (e.g. put into a multipart) without being sent */
	public MimeBodyPart getMimeBodyPartForDirectUsage() {
		return mimeBodyPart;
	}
}
