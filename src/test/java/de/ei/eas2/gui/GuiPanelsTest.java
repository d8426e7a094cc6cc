/*
 * Tests the input checks of the server, partner and mail-server detail forms against a server
 * started once for the class. That server holds one partner, ACME, and has the GUI's tabs loaded.
 * Each check runs on the Swing event thread through verify. verify polls for the message box the
 * check opens, records its message and disposes the box, so the blocked check can return its
 * result. Fields are reached by component index within their containers, so any change to a form's
 * layout moves these paths.
 */
package de.ei.eas2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestDatabase;
import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.eas2srv.DetailEAS2Srv;
import de.ei.eas2.gui.mailsrv.DetailsMailSrv;
import de.ei.eas2.gui.partners.DetailsPartnersEnterprise;
import de.ei.eas2.object.EAS2Srv;

/**
 * The verify rules of the detail panels; they show their errors in message boxes, so these tests
 * need a display (xvfb-run on machines without one).
 */
class GuiPanelsTest {

	/**
	 * Runs once for all tests, so every test shares the same server and ACME partner; without a
	 * display the class is skipped, not failed.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		// the server's Spring Boot makes the JVM headless unless the build says otherwise (pom.xml)
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no display");
		TestServer.start();
		// ACME serves as the taken ID in the duplicate checks and as the partner that acme()
		// copies.
		TestDatabase.execute("insert into PARTNER (PID, MYID, HISID) values ('ACME', 'me@example.com', 'acme@example.com')");
		GuiMain.useServer(GuiModelsTest.server(PropertyReader.getConnConfigPwd()));
		// acme() reads the partner list through GuiMain's tabs, so this runs after useServer has
		// connected.
		GuiMain.loadTabs();
	}

	/**
	 * Runs the check on the event thread and closes the message box it shows.
	 *
	 * @return the message shown, null for none
	 */
	private static String verify(Callable<Boolean> check, boolean expected) throws Exception {
		// FutureTask lets the check run on the event thread while this thread waits for and reads
		// its result.
		final FutureTask<Boolean> task = new FutureTask<>(check);
		SwingUtilities.invokeLater(task);
		String message = null;
		// Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the check
		// returns; a modal box keeps the check from returning until the box is disposed.
		for (int i = 0; i < 100 && !task.isDone(); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the dialog's first content component as the JOptionPane; if several
					// boxes show over time, the last message seen is returned.
					message = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					w.dispose();
				}
			}
		}
		// If the check has still not finished, get waits five more seconds and then throws
		// TimeoutException.
		assertEquals(expected, task.get(5, TimeUnit.SECONDS));
		return message;
	}

	@Test
	void serverEntryRefusesEmptyHostAndBadPort() throws Exception {
		final EAS2Srv s = GuiModelsTest.server("pwd");
		final DetailEAS2Srv form = new DetailEAS2Srv(s);
		// Valid settings show no message and pass.
		assertNull(verify(form::verifyDialog, true));
		assertEquals(s.getPort(), form.getValues().getPort());

		s.setHost(" ");
		form.setValues(s);
		// A host of a single space counts as empty.
		assertEquals("This field must not be empty.", verify(form::verifyDialog, false));
		s.setHost("localhost");
		form.setValues(s);
		((JTextField) form.getContainer().getComponent(3)).setText("-1");
		assertEquals("The port must be a number of 0 or more.", verify(form::verifyDialog, false));
	}

	@Test
	void newPartnerNeedsAnUnusedId() throws Exception {
		final DetailsPartnersEnterprise details = new DetailsPartnersEnterprise(null, -1, false);
		// With the ID field empty, the emptiness message comes before any duplicate check.
		assertEquals("This field must not be empty.", verify(() -> details.verifyDialog(null), false));
		final JTextField pid = (JTextField) ((Container) details.getContainer().getComponent(0)).getComponent(1);
		pid.setText("acme");
		// 'acme' in lower case is refused against the stored 'ACME'.
		assertEquals("A partner with this ID already exists.", verify(() -> details.verifyDialog(null), false));
	}

	/** a copy of the partner ACME as the partner list holds it */
	private static Partner acme() {
		// Cloning by serialization gives each test a copy it can change without touching the
		// object the list holds; index 0 is ACME.
		return SerializationUtils.clone(GuiMain.getPtab().getPlistModel().get(0));
	}

	@Test
	void duplicateNeedsAnUnusedId() throws Exception {
		// Even in this duplicate form, the ID must be replaced by one that is not in use.
		final DetailsPartnersEnterprise details = new DetailsPartnersEnterprise(acme(), -1, true);
		final JTextField pid = (JTextField) ((Container) details.getContainer().getComponent(0)).getComponent(1);
		pid.setText("acme");
		assertEquals("A partner with this ID already exists.", verify(() -> details.verifyDialog(null), false));
	}

	@Test
	void disabledPartnerAsksToReleaseTransactionsWhenSwitchedToSend() throws Exception {
		final Partner p = acme();
		p.setEnabled(0);
		final DetailsPartnersEnterprise details = new DetailsPartnersEnterprise(p, -1, false);
		final JComboBox<?> enabled = (JComboBox<?>) ((Container) details.getContainer().getComponent(0)).getComponent(3);
		assertEquals("The partner no longer sends. Release its waiting transactions when saving?", verify(() -> {
			// The selection change opens the question box; verify disposes it without an answer,
			// after which the flag reads false.
			enabled.setSelectedIndex(1);
			return details.isReleaseTransactionsOnSave();
		}, false));
	}

	@Test
	void uncheckingPureHttpEnablesSigningAgain() throws Exception {
		final DetailsPartnersEnterprise details = new DetailsPartnersEnterprise(acme(), -1, false);
		final Container tabs = details.getContainer();
		final JCheckBox pureHttp = (JCheckBox) ((Container) ((Container) tabs.getComponent(3)).getComponent(5)).getComponent(0);
		final JCheckBox sign = (JCheckBox) ((Container) ((Container) tabs.getComponent(1)).getComponent(0)).getComponent(0);
		// doClick runs the listeners on the calling thread, so the signing box's state can be read
		// right after.
		pureHttp.doClick();
		assertFalse(sign.isEnabled());
		pureHttp.doClick();
		assertTrue(sign.isEnabled());
	}

	@Test
	void newPop3MailServerNeedsUser() throws Exception {
		final MailSrv s = new MailSrv();
		s.setSid("pop");
		s.setHost("mail.example.com");
		s.setType(2);
		final DetailsMailSrv details = new DetailsMailSrv(s);
		// Type 2 without a user is refused; after setValues with type 1, the same form passes with
		// no message.
		assertEquals("POP3 needs a user name.", verify(details::verifyDialog, false));
		s.setType(1);
		details.setValues(s);
		assertNull(verify(details::verifyDialog, true));
	}
}
