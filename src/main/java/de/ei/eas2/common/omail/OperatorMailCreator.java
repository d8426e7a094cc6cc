package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.Locale;

import javax.mail.MessagingException;

/**
 * Decides which operator mails go out and sends them. Transaction error mails follow
 * mail.operator.transactionCentric, partner incident and recovery mails follow
 * mail.operator.partnerCentric.
 */
public class OperatorMailCreator {

	private OperatorMailCreator() {
	}

	/** an incoming connection was rejected at the receive thread limit of the protocol ("AS2" or "SMTP") */
	public static void createReceiveTransferThreadLimitOperatorMail(String protocol) {
		// Any protocol other than "SMTP", in any letter case, reads the AS2 limit. A null protocol
		// fails later at toLowerCase.
		final boolean smtp = "SMTP".equalsIgnoreCase(protocol);
		final String limit = smtp ? PropertyReader.getLimitIncomingSmtp() : PropertyReader.getLimitIncomingAs2();
		// Integer.parseInt also throws NumberFormatException on null. So an unset or non-numeric
		// limit counts as no limit (Integer.MAX_VALUE).
		int max;
		try {
			max = Integer.parseInt(limit);
		} catch (NumberFormatException e) {
			max = Integer.MAX_VALUE;
		}
		// The constructor builds and sends the mail, and the instance is not kept. The key is e.g.
		// "limit.incoming.smtp". Locale.ROOT keeps it independent of the default locale.
		new TransferThreadLimitOperatorMail("limit.incoming." + protocol.toLowerCase(Locale.ROOT), null, max, false);
	}

	/** the transaction failed; mailed when operator mails are transaction centric */
	public static void createTransactionErrorOperatorMail(Partner partner, Transaction t) {
		if (PropertyReader.isOperatorMailsTransactionCentric()) {
			forceCreateTransactionErrorOperatorMail(partner, t);
		}
	}

	/** the transaction failed; mailed in any case */
	public static void forceCreateTransactionErrorOperatorMail(Partner partner, Transaction t) {
		// Unlike createTransactionErrorOperatorMail, this ignores
		// mail.operator.transactionCentric. The description shows both in the text and in the
		// detail block.
		new TransactionOperatorMail(partner, t, "error in transaction '" + t.getId() + "'",
				"Transaction '" + t.getId() + "' is erroneous: " + t.getDescr());
	}

	/** an MDN arrived for a stopped or completed transaction */
	public static void createMdnErrorOperatorMail(Partner partner, Transaction t) {
		// Sent whatever the transaction- and partner-centric settings are.
		new MdnErrorOperatorMail(partner, t);
	}

	/** the transaction's error put the partner into a new incident; mailed when operator mails are partner centric */
	public static void createPartnerIncidentOperatorMail(Partner partner, PartnerStatus ps, Transaction t) {
		if (PropertyReader.isOperatorMailsPartnerCentric()) {
			new TransactionOperatorMail(partner, t, "partner '" + ps.getPid() + "' down - incident " + ps.getIncidentId(),
					"A new incident (" + ps.getIncidentId() + ") was opened for partner '" + ps.getPid() + "'.\n"
							+ "Cause: " + ps.getIncidentCause() + "\n"
							+ "Further errors of this partner are not mailed until it has recovered.");
		}
	}

	/** the transaction ended the partner's incident; mailed when operator mails are partner centric */
	public static void createPartnerRecoveredOperatorMail(Partner partner, PartnerStatus ps, Transaction t) {
		if (PropertyReader.isOperatorMailsPartnerCentric()) {
			new TransactionOperatorMail(partner, t, "partner '" + ps.getPid() + "' recovered - incident " + ps.getIncidentId(),
					"Partner '" + ps.getPid() + "' has recovered from incident " + ps.getIncidentId()
							+ ": transaction '" + t.getId() + "' was transferred without error.");
		}
	}

	/**
	 * A mail about a transaction, sent from the constructor to the partner's operator address for
	 * the transaction's direction, or to mail.to when the partner has none.
	 */
	private static final class TransactionOperatorMail extends OperatorMail {

		TransactionOperatorMail(Partner partner, Transaction t, String what, String text) {
			String toAddr = PropertyReader.getMailTo();
			String pid = t.getPid();
			String custNo = null;
			if (partner != null) {
				// Direction "S" picks the partner's sending operator address and "R" its receiving
				// one. Any other direction, or a null address, keeps mail.to.
				if ("S".equals(t.getDir()) && partner.getEmailOSnd() != null) {
					toAddr = partner.getEmailOSnd();
				}
				if ("R".equals(t.getDir()) && partner.getEmailORcv() != null) {
					toAddr = partner.getEmailORcv();
				}
				// With a partner, its pid replaces the transaction's, both in the body and in the
				// X-EAS2-Partner-Id header.
				pid = partner.getPid();
				custNo = partner.getCustNo();
			}
			// AS2-From and AS2-To swap with the direction. A sent transaction goes from myid to
			// hisid, a received one from hisid to myid.
			final String body = text + "\n\nSee details below.\n\n"
					+ "Transaction : " + t.getId() + "\n"
					+ "Direction   : " + t.getDir() + "\n"
					+ "Partner     : " + pid + "\n"
					+ "AS2-From    : " + ("S".equals(t.getDir()) ? t.getMyid() : t.getHisid()) + "\n"
					+ "AS2-To      : " + ("S".equals(t.getDir()) ? t.getHisid() : t.getMyid()) + "\n"
					+ "Message-ID  : " + t.getMsgid() + "\n"
					+ "Doc-ID      : " + t.getDocid() + "\n"
					+ "File        : " + t.getAs2Name() + "\n"
					+ "Status      : " + t.getStatus() + "\n"
					+ "Description : " + t.getDescr() + "\n";
			// A failed send is only logged at debug level and never thrown, so the caller's error
			// handling goes on unchanged.
			try {
				MailHandler.sendMail(toAddr, null, null, null, null, null, subjectPrefix(t.getId(), custNo) + what, body, null,
						makeXHeaders(t.getId(), pid, custNo));
			} catch (MessagingException e) {
				logger.debug("operator mail not sent", e);
			}
		}
	}
}
