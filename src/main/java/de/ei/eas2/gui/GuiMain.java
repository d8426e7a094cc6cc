package de.ei.eas2.gui;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.admin.AdminTab;
import de.ei.eas2.gui.certs.CertsTab;
import de.ei.eas2.gui.common.OkCancelDialog;
import de.ei.eas2.gui.eas2srv.DetailEAS2Srv;
import de.ei.eas2.gui.mailsrv.MailSrvTab;
import de.ei.eas2.gui.partners.PartnersTab;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.object.EAS2Srv;

/**
 * The admin GUI: asks for the server to administer, connects to its config-command listener, reads
 * its settings and opens the main window with the partner and mail server tabs.
 */
public final class GuiMain {

	private static final Logger logger = LoggerFactory.getLogger(GuiMain.class);

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private static ServerSettings srvCss;
	private static PartnersTab ptab;
	private static MailSrvTab mtab;
	private static CertsTab ctab;
	private static AdminTab atab;

	private GuiMain() {
	}

	public static void main(String[] args) {
		// Everything runs on the event dispatch thread, including the connect dialog and the first
		// reads from the server.
		SwingUtilities.invokeLater(() -> {
			if (connect()) {
				openMainWindow();
			} else {
				// Cancel ends the program with status 0.
				System.exit(0);
			}
		});
	}

	/**
	 * Shows the server-entry form (defaults from connection.config.*) until the server accepts the
	 * password and its settings are read.
	 *
	 * @return false when the user cancelled
	 */
	static boolean connect() {
		final EAS2Srv defaults = new EAS2Srv();
		defaults.setHost(PropertyReader.getConnConfigHost());
		// The configured port must be a number; otherwise parseInt throws a NumberFormatException
		// before the form shows.
		defaults.setPort(Integer.parseInt(PropertyReader.getConnConfigPort()));
		defaults.setPasswd(PropertyReader.getConnConfigPwd());
		final DetailEAS2Srv form = new DetailEAS2Srv(defaults);
		// The dialog stays open, showing each error in it, until the server accepts the password
		// and sends its settings, or until the user cancels.
		return OkCancelDialog.show(null, msg.getString("Gui.Main.Connect.Title"), form.getContainer(), dialog -> {
			if (!form.verifyDialog()) {
				return false;
			}
			try {
				useServer(form.getValues());
				return true;
			} catch (IOException e) {
				logger.info("connection to the server failed: {}", e.toString());
				new YMessageBoxError(dialog, msg.getString("Gui.Details.Error"), msg.getString("Gui.Main.ErrorConnect") + " " + e.getMessage());
				return false;
			}
		});
	}

	/** connects to the server and reads its settings */
	static void useServer(EAS2Srv server) throws IOException {
		// Set first, because ServerSettings.read and every later command connect to this server. A
		// failed read leaves it set until the next OK sets it again.
		ConnectionFactory.setServer(server);
		srvCss = ServerSettings.read();
	}

	/** reads the lists of the tabs from the server; the partner tab comes last, as its panels use the others */
	static void loadTabs() throws IOException {
		ctab = new CertsTab();
		mtab = new MailSrvTab();
		atab = new AdminTab();
		ptab = new PartnersTab();
	}

	/** reads the lists from the server and opens the main window; exits when that fails */
	static void openMainWindow() {
		final JFrame frame = new JFrame(msg.getString("Gui.Main.Title"));
		// The tabs are read before the frame is shown. If any read fails, the program exits with
		// status 1 after the error box.
		try {
			loadTabs();
		} catch (IOException e) {
			new YMessageBoxError(null, msg.getString("Gui.Details.Error"), msg.getString("Gui.Main.ErrorConnect") + " " + e.getMessage());
			System.exit(1);
		}
		final JTabbedPane tabs = new JTabbedPane();
		// Only the partner and mail server tabs are shown; the certs and admin tabs only hold
		// models.
		tabs.addTab(msg.getString("Gui.Main.Tab.Partners"), ptab.createPanel());
		tabs.addTab(msg.getString("Gui.Main.Tab.MailSrv"), mtab.createPanel());
		frame.getContentPane().add(tabs);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(1300, 850);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** the settings of the administered server */
	public static ServerSettings getSrvCss() {
		return srvCss;
	}

	/** the generation of the administered server's config protocol */
	public static int getSrvProtoGen() {
		// Throws a NullPointerException when called before a server's settings were read.
		return srvCss.getProtocolGeneration();
	}

	public static PartnersTab getPtab() {
		return ptab;
	}

	public static MailSrvTab getMtab() {
		return mtab;
	}

	public static CertsTab getCtab() {
		return ctab;
	}

	public static AdminTab getAtab() {
		return atab;
	}
}
