/*
 * Sends a thread-limit operator mail through a real SMTP listener run by GreenMail on a free local
 * port, then checks the mail's subject, its recipient and the limit line in its body.
 */
package de.ei.eas2.common.omail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;

class OperatorMailTest {

	@AfterEach
	void resetSettings() {
		PropertyReader.resetPropertyStore();
	}

	@Test
	void threadLimitMailArrivesAtSmtpServer() throws Exception {
		final int port;
		// Binding port 0 and closing the socket again yields a free port for GreenMail to listen
		// on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// The subject says INFO and the mail goes to mail.to.info. limit.incoming.as2=7 is the
			// value the body must show.
			PropertyReader.setAlternatePropertyStore(new PropertyStore(
					"mail.host=127.0.0.1\nmail.port=" + port + "\nmail.to.info=info@localhost\nlimit.incoming.as2=7\n"));

			OperatorMailCreator.createReceiveTransferThreadLimitOperatorMail("AS2");

			// Waits up to 5000 ms for one message before reading it.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			final MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("[EAS2] INFO: limit.incoming.as2 limit reached", mail.getSubject());
			assertEquals("info@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mail).contains("limit.incoming.as2         : 7"));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			smtp.stop();
		}
	}
}
