/*
 * Sends an informational mail to the info address when a parallel-thread limit is hit, unless that
 * mail is switched off in the properties. The constructor checks the switch; if it is on,
 * sendOperatorMail builds a subject from the limit name and the optional partner id. The body
 * explains the direction-specific consequence, lists the five global limit settings read from
 * PropertyReader, and adds the partner's effective limit when a pid is given.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

/**
 * Informs the operator whenever a limit for the maximum number of parallel threads has been reached.
 * This can happen when
 * <ul>
 *     <li>an outgoing transfer request has to be postponed</li>
 *     <li>an incoming connection has to be rejected</li>
 * </ul>
 */
public class TransferThreadLimitOperatorMail extends OperatorMail {

    protected TransferThreadLimitOperatorMail(String where, String pid, int limit, boolean directionSend) {
        if (PropertyReader.isThreadLimitOperatorMailEnabled()) {
            sendOperatorMail(where, pid, limit, directionSend);
        } else {
            logger.debug("Thread-limit operator mail is disabled");
        }
    }

    private void sendOperatorMail(String where, String pid, int limit, boolean directionSend ) {
        String toAddr = PropertyReader.getMailToInfo();

        String subject = getSubject(where, pid);

        String body = getBody(where, pid, limit, directionSend);

        try {
            // Only an empty X-header map is passed. Any MessagingException is discarded, so a
            // failed mail never interrupts the caller.
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, new HashMap<String,String>());
        } catch (MessagingException ignored) {}
    }

    private String getSubject(String where, String pid) {
        // For example, a where of "send" and pid "P1" give the INFO prefix followed by "send limit
        // reached - pid: P1"; without a pid the suffix is omitted.
        String subject = subjectPrefixWithSeverity(SEVERITY.INFO) +  where + " limit reached";
        if (pid != null) {
            subject += " - pid: " + pid;
        }
        return subject;
    }

    private static String getBody(String where, String pid, int limit, boolean directionSend) {
        String body = String.format("INFORMATION! The %s limit has been reached.%n%n", where);
        // directionSend chooses between the postponed-outgoing and the rejected-incoming
        // explanation; exactly one of them is appended.
        if (directionSend) {
            body += "This does mean, that at least one outgoing transfer request has been postponed to avoid exceeding the defined limits.\n\n";
        } else {
            body += "This does mean, that at least one incoming connection had to be rejected to avoid exceeding the defined limits.\n\n";
        }
        body += String.format("The current global settings for the maximum number of parallel threads are:\n"
                 + "\tlimit.incoming.as2         : %s\n"
                 + "\tlimit.incoming.smtp        : %s\n"
                 + "\tlimit.outgoing.running     : %s\n"
                 + "\tlimit.outgoing.transferring: %s\n"
                 + "\tlimit.outgoing.perpartner  : %s.\n", PropertyReader.getLimitIncomingAs2(),
                PropertyReader.getLimitIncomingSmtp(), PropertyReader.getLimitOutgoingRunning(), PropertyReader.getLimitOutgoingTransferring(), PropertyReader.getLimitOutgoingPerPartner());
        // The limit argument is used only here, so when no pid is given it is not reported at all.
        if (pid != null) {
            body += String.format("Effective send thread limit for partner '%s': %d.%n", pid, limit);
        }
        body += "\nNormally there is no need to change your configuration, if you receive this mail."
                + " This only means, that the software is working as intended.\n\n"
                + "If, however, this happens very often, you should think about adjusting the limits."
                + " Please note, that increasing these limits will lead to increased usage of resources (memory, database connections)."
                + "\n\nAlways read the documentation carefully before changing your configuration.";
        return body;
    }
}
