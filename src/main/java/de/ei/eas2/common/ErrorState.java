package de.ei.eas2.common;

/**
 * The errors found while one message is received and decoded. Each kind of error has its own
 * flag; the message text describes them for descriptions, MDNs and operator mails. The text alone
 * is no error: it may also hold a status text such as "200 OK".
 */
public class ErrorState {

	/**
	 * Several flags may be set at once. Enveloper.getDisposition reports one of them, by its fixed
	 * order.
	 */
	private boolean partnerErr;
	private boolean partnerDisabledErr;
	/**
	 * When this flag is set alone, the MDN disposition is processed/warning rather than an error.
	 */
	private boolean duplicateErr;
	private boolean verifyErr;
	private boolean decryptErr;
	private boolean decompressErr;
	private boolean processingErr;
	private String errorMessage;

	/** true when any error flag is set */
	public boolean hasError() {
		// errorMessage is not counted here.
		return partnerErr || partnerDisabledErr || duplicateErr || verifyErr || decryptErr || decompressErr || processingErr;
	}

	/** the partner is not known */
	public boolean isPartnerErr() {
		return partnerErr;
	}

	public void setPartnerErr(boolean partnerErr) {
		this.partnerErr = partnerErr;
	}

	/** the partner is known but may not send this message */
	public boolean isPartnerDisabledErr() {
		return partnerDisabledErr;
	}

	public void setPartnerDisabledErr(boolean partnerDisabledErr) {
		this.partnerDisabledErr = partnerDisabledErr;
	}

	/** the Message-ID was received before */
	public boolean isDuplicateErr() {
		return duplicateErr;
	}

	public void setDuplicateErr(boolean duplicateErr) {
		this.duplicateErr = duplicateErr;
	}

	/** the signature could not be verified */
	public boolean isVerifyErr() {
		return verifyErr;
	}

	public void setVerifyErr(boolean verifyErr) {
		this.verifyErr = verifyErr;
	}

	/** the message could not be decrypted */
	public boolean isDecryptErr() {
		return decryptErr;
	}

	public void setDecryptErr(boolean decryptErr) {
		this.decryptErr = decryptErr;
	}

	/** the message could not be decompressed */
	public boolean isDecompressErr() {
		return decompressErr;
	}

	public void setDecompressErr(boolean decompressErr) {
		this.decompressErr = decompressErr;
	}

	/** any other failure while the message was decoded */
	public boolean isProcessingErr() {
		return processingErr;
	}

	public void setProcessingErr(boolean processingErr) {
		this.processingErr = processingErr;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
