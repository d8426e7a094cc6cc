/*
 * Sends an operator alert when an MDN arrives for a transaction that is already finished. The
 * constructor does all the work: it picks the partner's direction-specific address or the
 * configured default, builds the subject, X-headers and a body ending in the transaction dump, and
 * hands them to MailHandler. A failed send is swallowed.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class MdnErrorOperatorMail extends OperatorMail {
	protected MdnErrorOperatorMail(Partner partner, Transaction transaction) {
		String toAddr = PropertyReader.getMailTo();
		String pid = null;
		String custno = null;
		// With no partner, the default recipient is kept and pid and customer number stay null in
		// the subject prefix and headers.
		if (partner != null) {
			if (transaction.getDir().equals("S") && partner.getEmailOSnd() != null) {
				toAddr = partner.getEmailOSnd();
			}
			if (transaction.getDir().equals("R") && partner.getEmailORcv() != null) {
				toAddr = partner.getEmailORcv();
			}
			
			pid = partner.getPid();
			custno = partner.getCustNo();
		}
		// The subject wording depends only on the status: 5 gives one label and any other value
		// gives the other.
		String subject =
				subjectPrefix(transaction.getId(), custno) +
				"MDN for " +
				(transaction.getStatus() == 5 ? "stoppend" : "closed") +
				" transaction '" +
				transaction.getId() +
				"' received";
		
		HashMap<String, String> xHeaders = makeXHeaders(transaction.getId(), pid, custno);
		
		String body = "An MDN was received for transaction '" +
				transaction.getId() +
				"' although the transaction was already completed." +
				" Accordingly, the MDN cannot be processed automatically. \n" +
				"See details below.\n\n";
		body += transaction.printMe();
		try {
			MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body , null, xHeaders);
		} catch (MessagingException ignored) {}
	}
}
