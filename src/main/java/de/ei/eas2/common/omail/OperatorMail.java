package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the mails to the operator. Subjects start with the instance name in brackets
 * (eas2.instance.name, "EAS2" when unset); the subclasses build and send the mail.
 */
public abstract class OperatorMail {

	/** how urgent an operator mail is */
	public enum SEVERITY {
		INFO, WARNING, ERROR
	}

	/**
	 * getClass() gives the concrete subclass, so log lines name the mail type that was built.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** e.g. "[EAS2] [C4711] [TID 12] " for transaction 12 of customer C4711; no customer part when custNo is null */
	protected String subjectPrefix(long transactionId, String custNo) {
		// The trailing space lets callers append the subject text directly. A null custNo drops
		// the customer part and leaves no empty brackets.
		return instancePrefix() + (custNo == null ? "" : "[" + custNo + "] ") + "[TID " + transactionId + "] ";
	}

	/** e.g. "[EAS2] INFO: " */
	protected String subjectPrefixWithSeverity(SEVERITY severity) {
		return instancePrefix() + severity + ": ";
	}

	/** the X- headers that let mail filters sort operator mails; null values are left out */
	protected HashMap<String, String> makeXHeaders(long transactionId, String pid, String custNo) {
		// A null pid or custNo is left out rather than put in, so no header is set without a
		// value.
		final HashMap<String, String> headers = new HashMap<>();
		headers.put("X-EAS2-Instance", instanceName());
		headers.put("X-EAS2-Transaction-Id", String.valueOf(transactionId));
		if (pid != null) {
			headers.put("X-EAS2-Partner-Id", pid);
		}
		if (custNo != null) {
			headers.put("X-EAS2-Customer-No", custNo);
		}
		return headers;
	}

	private static String instancePrefix() {
		return "[" + instanceName() + "] ";
	}

	private static String instanceName() {
		final String name = PropertyReader.getEas2InstanceName();
		// A null name falls back to "EAS2", so subjects and the X-EAS2-Instance header always
		// carry a name.
		return name == null ? "EAS2" : name;
	}
}
