/*
 * Tests the GUI's model classes against a server that is started fresh before each test and
 * reached through the config-command connection that GuiMain holds. Each test reserves a free port
 * for operator mail, starts the server with mail settings pointing there, then points GuiMain at
 * it with the configured password. The models then send their commands over that connection. Add,
 * update, duplicate and outdated-version outcomes come back as answer strings, not exceptions. An
 * SMTP server is started on the reserved port only in the test that needs to catch the admin
 * model's operator mail.
 */
package de.ei.eas2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.TestDatabase;
import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.admin.ModelAdmin;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.mailsrv.ModelMailSrv;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.object.EAS2Srv;

/**
 * The GUI's models against the running server's config-command listener.
 */
class GuiModelsTest {

	/**
	 * Nothing listens on this port until certificateAliasesAndOperatorMail starts its SMTP server
	 * there.
	 */
	private int mailPort;

	@BeforeEach
	void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket closes at once, so the
		// server's mail settings can name that port.
		try (ServerSocket s = new ServerSocket(0)) {
			mailPort = s.getLocalPort();
		}
		TestServer.start("mail.host=127.0.0.1", "mail.port=" + mailPort, "mail.to=operator@localhost");
		// This must follow TestServer.start, since useServer connects to the listener and, as the
		// first test shows, throws IOException when the password is refused.
		GuiMain.useServer(server(PropertyReader.getConnConfigPwd()));
	}

	/**
	 * Builds connection settings from the configured host and port; the port string is parsed, so
	 * a non-numeric value throws NumberFormatException. GuiPanelsTest uses this too.
	 */
	static EAS2Srv server(String password) {
		final EAS2Srv s = new EAS2Srv();
		s.setHost(PropertyReader.getConnConfigHost());
		s.setPort(Integer.parseInt(PropertyReader.getConnConfigPort()));
		s.setPasswd(password);
		return s;
	}

	@Test
	void connectsReadsSettingsAndRefusesWrongPassword() throws Exception {
		assertFalse(GuiMain.getSrvCss().isLicenseHttp());
		assertFalse(GuiMain.getSrvCss().isLicenseSmtp());
		assertEquals("37", GuiMain.getSrvCss().getSchemaGeneration());
		assertEquals(23, GuiMain.getSrvProtoGen());
		// An unknown command does not throw; the server's error line comes back as the answer
		// string.
		assertEquals("ERROR unknown command", ConnectionFactory.sendCommand("NO-SUCH_COMMAND"));
		// A wrong password surfaces as an IOException whose message is the server's reply line.
		final IOException refused = assertThrows(IOException.class, () -> GuiMain.useServer(server("wrong")));
		assertEquals("ERROR wrong password", refused.getMessage());
	}

	@Test
	void partnersAreListedAddedUpdatedAndAudited() throws Exception {
		TestDatabase.execute("insert into PARTNER (PID, MYID, HISID, DESCR) values ('P1', 'me', 'p1', 'first')");
		final ModelPartners partners = new ModelPartners();
		partners.refresh();
		assertEquals(List.of("P1"), List.of(partners.getElementAt(0)));
		// The lower-case 'p1' is reported as existing, though the PID stored is 'P1'.
		assertTrue(partners.exists("p1"));
		assertEquals(0, partners.getStatus("P1").getConnCountOutgoing());

		final Partner p = partners.getGlobalPartner("P1");
		p.setDescr("changed");
		// The first update succeeds; the same object is then sent a second time below.
		assertEquals("DONE", partners.updatePartner(p));
		// the version read before is outdated now
		assertTrue(partners.updatePartner(p).startsWith("OptimisticLockingException\tP1"));
		// Changing the PID makes the same object a new partner; a second add of that PID answers
		// with a DuplicateKeyException string rather than throwing.
		p.setPid("P2");
		assertEquals("DONE", partners.addPartner(p));
		assertTrue(partners.addPartner(p).contains("DuplicateKeyException"));

		partners.refresh();
		// P1, as updated, plus P2, which was added with the changed description.
		assertEquals(2, partners.getSize());
		assertEquals("changed", partners.getGlobalPartner("P2").getDescr());
		// A null ID yields null rather than an exception.
		assertNull(partners.getGlobalPartner(null));
		assertTrue(partners.getAuditLogForPartner("P1").contains("changed"));
	}

	@Test
	void mailServersAreListedAddedUpdatedAndAudited() throws Exception {
		final ModelMailSrv servers = new ModelMailSrv();
		final MailSrv s = new MailSrv();
		s.setSid("pop");
		s.setType(3);
		s.setHost("mail.example.com");
		assertEquals("DONE", servers.addMailSrv(s));
		// As with partners, the duplicate is reported in the answer string.
		assertTrue(servers.addMailSrv(s).contains("DuplicateKeyException"));

		servers.refresh();
		// The argument 2 still lists the server that was stored with type 3.
		assertEquals(List.of("pop"), servers.getMailSrvIds(2));
		// The check finds 'pop' when asked for 'POP'.
		assertTrue(servers.exists("POP"));
		final MailSrv stored = servers.get(0);
		stored.setDescr("edited");
		assertEquals("DONE", servers.updateMailSrv(stored));
		// The object still carries the version it was read with, so resending it after the first
		// update is refused.
		assertTrue(servers.updateMailSrv(stored).startsWith("OptimisticLockingException\tpop"));
		assertTrue(servers.getAuditLogForMailSrv("pop").contains("edited"));
	}

	@Test
	void certificateAliasesAndOperatorMail() throws Exception {
		TestDatabase.execute("insert into AS2CERT (ALIAS, PRIV) values ('own', 1), ('theirs', 0)");
		final ModelCerts certs = new ModelCerts();
		certs.refresh();
		assertEquals(List.of("own"), certs.getPrivKeyAliases());
		assertEquals(List.of("own", "theirs"), certs.getPubKeyAliases());

		final ModelAdmin admin = new ModelAdmin();
		// Before GreenMail starts, nothing listens on mailPort, so sending fails with IOException.
		assertThrows(IOException.class, () -> admin.sendOperatorMail("no mail server yet"));
		final GreenMail smtp = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			admin.sendOperatorMail("customer number\nchanged");
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("[EAS2] WARNING: message from admin client"));
			// The newline in the text arrives as a space in the trimmed body.
			assertEquals("customer number changed", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			smtp.stop();
		}
	}
}
