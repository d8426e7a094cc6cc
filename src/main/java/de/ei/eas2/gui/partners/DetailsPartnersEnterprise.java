/*
 * Builds the tabbed Swing editor for one partner profile and converts between its widgets and a
 * Partner object. A constructor picks the mode: an empty read-only view, editing or duplicating a
 * stored partner, or a new partner seeded from a transaction. initDetails then fetches the
 * server's SSL protocol and cipher lists once, reads license and policy flags, builds six inner
 * panels and fills them through setValues. Listeners on the protocol, master, enabled state, pure
 * HTTP, SSL and crypto boxes all lead into shared outer methods such as setSmtpFieldsEnabled,
 * enableFieldsForPureHttp and setCommFieldsEnabled, which switch fields and tabs across panels.
 * Callers run verifyDialog before getValues, because verification normalizes text and the copy
 * step parses numeric fields without catching errors.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.algo.Ciphers;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.admin.ModelAdmin;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.common.DialogAuditLog;
import de.ei.eas2.gui.mailsrv.ModelMailSrv;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YComboBox;
import de.ei.eas2.gui.y.YDoubleListChooser;
import de.ei.eas2.gui.y.YEyeButton;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxFlexible;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.gui.y.YPasswordField;
import de.ei.eas2.gui.y.YShowAuditLogButton;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/**
 * Panel for displaying and editing Partner details to be used in tabbed partner list
 */
public final class DetailsPartnersEnterprise extends DetailsPartnersBase {

  /**
   * Resolves every label and message key in all panels, in the language PropertyReader reports
   * when the class is loaded.
   */
  private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

  /**
   * Static, so all instances share it: each initDetails reassigns it, and setDefaultValues and
   * createExtendedBorderTitle use it as the base of the General tab's border title.
   */
  static String borderTitle = "";
  private PanelGeneral panelGeneral = null;
  private PanelAS2Crypt panelAS2Crypt = null;
  private PanelSslConfig panelSslConfig = null;
  private PanelHttpConfig panelHttpConfig = null;
  private PanelMailConfig panelMailConfig = null;
  private PanelInterfaces panelInterfaces = null;
  /**
   * Filled only through setStatistics; PanelGeneral.layoutControls places it as the last row of
   * the General tab, which is why it must exist before any panel is built.
   */
  private final PanelPartnerStatus partnerStatusPanel = new PanelPartnerStatus();
  /**
   * Created and wired in PanelGeneral.createFields rather than here, so it is null until
   * panelGeneral exists; enableFields dereferences it and turns it on only when a stored partner
   * was loaded.
   */
  private JButton btnShowAuditLog = null;
  /**
   * Static and filled at most once for the class by initAvailableSslProtocolsAndCiphers; every
   * PanelSslConfig hands these lists to its choosers as the available side.
   */
  private static List<String> availableSslCiphers = null;
  private static List<String> availableSslProtocols = null;
  /**
   * Tab positions come from the addTab order in initDetails: 0 General, 1 crypto, 2 SSL, 3 HTTP, 4
   * mail, 5 interfaces. setSmtpFieldsEnabled and verifyDialog address tabs by these numbers, so
   * reordering the tabs means updating them too.
   */
  private JTabbedPane tabbedContent = null;
  private boolean httpAvailable = false; // initialized from server settings in initDetails()
  private boolean smtpAvailable = false;
  /**
   * When set, PanelGeneral shows an interface chooser in its first row, writes the chooser into
   * the partner on copy and appends its selection to the border title.
   */
  private boolean secondaryInterfaceActive = false;
  private boolean commandOnReceiveActive = false;
  boolean guiPolicyOperatorMailMandatory = false; // initialized from server settings in initDetails()
  boolean guiPolicyCommandOnReceiveChecked = false;
  boolean guiPolicyCommandOnReceiveLocked = false;
  boolean guiPolicyCustomerNumberMandatory = false;
  private boolean clusterEdition = false;

  private final Partner pIn; // passed in from partner list, used by details panel
  private final Transaction tIn; // passed in from transaction list, used by details panel
  /**
   * Customer number as loaded by PanelInterfaces.setValues; it stays null for empty and new forms,
   * and for duplicates because the constructor clears it first. verifyCustomerNumber compares the
   * edited value with it to detect a change.
   */
  private String previousCustNo = null;
  private final boolean editable; // are fields to be displayed as editable?
  private final boolean duplicate; // duplicate partner?
  /**
   * Set to true by EnabledActionListener once the user confirms the release question; nothing in
   * this class sets it back to false, and isReleaseTransactionsOnSave reports it.
   */
  boolean releaseTransactionsOnSave = false;

  /**
   * With both inputs null, initDetails ends in setValues((Transaction) null), which applies all
   * defaults with read-only fields and the audit log button off.
   */
  public DetailsPartnersEnterprise() {
    // Initialize dialog window in "empty" mode
    pIn = null;
    tIn = null;
    editable = false;
    duplicate = false;
    initDetails();
  }

  /**
   * Edits or duplicates a stored partner; a non-negative requestedTabIndex opens that tab, using
   * the same numbering getCurrentlySelectedDetailsTab returns.
   */
  public DetailsPartnersEnterprise(final Partner p, final int requestedTabIndex, final boolean dup) {
    // Initialize dialog window for editing existing profiles
    pIn = p;
    tIn = null;
    editable = true;
    duplicate = dup;
    // Clears the customer number on the caller's Partner object itself, before any panel reads it,
    // so the duplicate starts with an empty number and previousCustNo null, and the change warning
    // in verifyCustomerNumber does not fire.
    if (dup) {
      pIn.setCustNo(null);
    }
    // Must run before the tab selection below, because tabbedContent is only created inside
    // initDetails.
    initDetails();
    if (requestedTabIndex >= 0) {
      tabbedContent.setSelectedIndex(requestedTabIndex);
    }
  }

  /**
   * Builds an editable form for a new partner; t may be null, in which case setValues(Transaction)
   * applies only the defaults.
   */
  public DetailsPartnersEnterprise(Transaction t) {
    // Initialize dialog window for adding new profiles
    pIn = null;
    tIn = t;
    editable = true;
    duplicate = false;
    initDetails();
  }

  /**
   * Retrieve available SSL protocols and ciphers from backend
   */
  private void initAvailableSslProtocolsAndCiphers() {
    if (availableSslCiphers != null) {
      // Non-null indicates, that values have been already retrieved (once is sufficient)
      return;
    }

    // Both lists are assigned before connecting, so if the request fails they keep whatever
    // entries were read, and later instances skip the request because availableSslCiphers is then
    // non-null.
    availableSslCiphers = new ArrayList<>();
    availableSslProtocols = new ArrayList<>();
    // The reply is two string sequences, each closed by the marker "@DONE@": first all cipher
    // names, then all protocol names. Example: A, B, @DONE@, P1, @DONE@ gives ciphers [A, B] and
    // protocols [P1].
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("SSL-GET_CIPHERS_AND_PROTOCOLS");
      while (true) {
        final String item = ioH.readString();
        if (item.equals("@DONE@")) {
          while (true) {
            final String protocol = ioH.readString();
            if (protocol.equals("@DONE@")) {
              break;
            }
            availableSslProtocols.add(protocol);
          }
          break;
        }
        availableSslCiphers.add(item);
      }
    } catch (IOException e) {
      // An I/O failure is only printed; the form is still built, and the SSL choosers then offer
      // only what was read.
      e.printStackTrace();
    }
  }

  /**
   * Sets up the Details Panel
   */
  private void initDetails() {

    // Order matters here: the SSL lists and the license and policy flags must be known before the
    // panels are constructed, because their constructors read them; for example smtpAvailable
    // decides whether PanelMailConfig creates its SMTP widgets at all.
    initAvailableSslProtocolsAndCiphers();
    httpAvailable = GuiMain.getSrvCss().isLicenseHttp();
    smtpAvailable = GuiMain.getSrvCss().isLicenseSmtp();
    secondaryInterfaceActive = GuiMain.getSrvCss().isSecondaryInterfaceActive();
    commandOnReceiveActive = GuiMain.getSrvCss().isCommandOnReceiveActive();
    guiPolicyOperatorMailMandatory = GuiMain.getSrvCss().isGuiPolicyOperatorMailMandatory();
    guiPolicyCommandOnReceiveChecked = GuiMain.getSrvCss().isGuiPolicyCommandOnReceiveChecked();
    guiPolicyCommandOnReceiveLocked = GuiMain.getSrvCss().isGuiPolicyCommandOnReceiveLocked();
    guiPolicyCustomerNumberMandatory = GuiMain.getSrvCss().isGuiPolicyCustomerNumberMandatory();
    clusterEdition = GuiMain.getSrvCss().isClusterEdition();

    borderTitle = msg.getString("Gui.DetailsPartners.Title");

    // All six panels must exist before setValues runs, because listeners fired while filling one
    // panel reach into the others.
    panelGeneral = new PanelGeneral();
    panelAS2Crypt = new PanelAS2Crypt();
    
    panelSslConfig = new PanelSslConfig();
    panelSslConfig.setTitle(msg.getString("Gui.DetailsPartners.PanelSslConfig.Title"));
    panelHttpConfig = new PanelHttpConfig();
    panelHttpConfig.setTitle(msg.getString("Gui.DetailsPartners.PanelHttpConfig.Title"));
    panelMailConfig = new PanelMailConfig();
    panelMailConfig.setTitle(msg.getString("Gui.DetailsPartners.PanelMailConfig.Title"));
    panelInterfaces = new PanelInterfaces();
    panelInterfaces.setTitle(msg.getString("Gui.DetailsPartners.PanelInterfaces.Title"));

    tabbedContent = new JTabbedPane();
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelGeneral.Tab"), panelGeneral);
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelAS2Crypt.Tab"), panelAS2Crypt);
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelSslConfig.Tab"), panelSslConfig);
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelHttpConfig.Tab"), panelHttpConfig);
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelMailConfig.Tab"), panelMailConfig);
    tabbedContent.addTab(msg.getString("Gui.DetailsPartners.PanelInterfaces.Tab"), panelInterfaces);

    // An editing or duplicating constructor supplies pIn; otherwise the form is filled from the
    // transaction, which may itself be null.
    if (pIn == null) {
      setValues(tIn);
    } else {
      setValues(pIn);
    }
  }

  @Override
  public Container getContainer() {
    return tabbedContent;
  }

  /**
   * The index uses the tab numbering of initDetails, the same numbering the editing constructor
   * accepts as requestedTabIndex.
   */
  @Override
  public int getCurrentlySelectedDetailsTab() {
    return tabbedContent.getSelectedIndex();
  }

  @Override
  public boolean isPartnerConfiguredForSmtp() {
    return panelGeneral.isSmtp();
  }

  @Override
  public void setValues(final Partner p) {
    // A null partner falls back to defaults, which also leave the audit log button disabled.
    if (p == null) {
      setDefaultValues();
    } else {
      // Setting the protocol in panelGeneral fires SmtpActionListener, which reads the HTTP,
      // crypto and interface panels before they hold this partner's values; the closing
      // setCommFieldsEnabled and enableFields calls recompute all enable states once every panel
      // is filled.
      panelGeneral.setValues(p);
      panelAS2Crypt.setValues(p);
      panelSslConfig.setValues(p);
      panelHttpConfig.setValues(p);
      panelInterfaces.setValues(p);
      panelMailConfig.setValues(p);
      setCommFieldsEnabled();
      enableFields(true);
    }
  }

  /**
   * Seeds a new partner from a transaction: defaults first, then only the protocol, the AS2
   * identifiers and, for HTTP, server, port and URI are taken from t.
   */
  public void setValues(final Transaction t) {
    setDefaultValues();
    if (t != null) {
      panelGeneral.setValues(t);
    }
    panelMailConfig.setDefaultValues();
    // The audit log button stays off because no stored partner exists yet.
    enableFields(false);
  }

  public void setDefaultValues() {
    panelGeneral.setTitle(borderTitle);
    panelGeneral.setDefaultValues();
    panelAS2Crypt.setDefaultValues();
    panelSslConfig.setDefaultValues();
    panelHttpConfig.setDefaultValues();
    panelInterfaces.setDefaultValues();
    panelMailConfig.setDefaultValues();
    enableFields(false);
  }

  /**
   * Recomputes every dependent enable state in a fixed order. SSL runs before the pure HTTP step
   * because setSSLFieldsEnabled can re-enable the protocol combo, which the pure HTTP step must
   * then disable again; setSmtpFieldsEnabled itself returns early in pure HTTP mode.
   */
  private void enableFields(boolean showAuditLog) {
    panelAS2Crypt.setCryptAlgorithmFieldsEnabled();
    panelSslConfig.setSSLFieldsEnabled();
    panelSslConfig.setSNIFieldsEnabled();
    enableFieldsForPureHttp();
    setSmtpFieldsEnabled();
    btnShowAuditLog.setEnabled(showAuditLog);
    panelGeneral.enableElementsDependingOnEnabled();
  }

  @Override
  public void setStatistics(final PartnerStatus ps) {
    partnerStatusPanel.setValues(ps);
  }

  /**
   * Returns information about whether partner parameters are set up such that pending transactions should be
   * re-released after save operation
   *
   * @return true=release transactions
   */
  @Override
  public boolean isReleaseTransactionsOnSave() {
    return releaseTransactionsOnSave;
  }

  @Override
  public Partner getValues() {
    // Builds a fresh Partner from the current widget state; it assumes verifyDialog succeeded,
    // since panelGeneral parses port, STL and MDN timeout with Integer.parseInt and would throw on
    // bad text.
    Partner p = new Partner();
    panelGeneral.copyValuesToPartner(p);
    panelInterfaces.copyValuesToPartner(p);
    panelAS2Crypt.copyValuesToPartner(p);
    panelSslConfig.copyValuesToPartner(p);
    // The HTTP panel copies after panelGeneral on purpose: with a master set, panelGeneral stores
    // user and password from pIn, and passing !isMasterFilled() keeps the HTTP panel from
    // overwriting them with the master's values it displays.
    panelHttpConfig.copyValuesToPartner(p, !panelGeneral.isMasterFilled());
    panelMailConfig.copyValuesToPartner(p);
    return p;
  }

  /**
   * Model class for SSL certificates. Holds the list of valid aliases
   */
  protected class ModelCertsCombo extends AbstractListModel<String> implements ComboBoxModel<String> {

    /**
     * Aliases from the certificate model with an empty string inserted at index 0, so index 0
     * stands for no key; PanelSslConfig.setDefaultValues relies on that by selecting index 0.
     */
    private final ArrayList<String> keyAliases;
    private Object selectedItem;

    public ModelCertsCombo(ModelCerts certModel, boolean privKeys) {

      // Private key aliases are listed when privKeys is true and public key aliases otherwise;
      // PanelSslConfig asks for private keys.
      if (privKeys) {
        keyAliases = certModel.getPrivKeyAliases();
      } else {
        keyAliases = certModel.getPubKeyAliases();
      }
      // Add empty entry to list
      keyAliases.add(0, "");
    }

    @Override
    public int getSize() {
      return keyAliases.size();
    }

    @Override
    public void setSelectedItem(Object o) {
      // Only stores the item and fires no list event; the item need not be one of the aliases, so
      // a stored alias missing from the model is still held as the selection.
      selectedItem = o;
    }

    @Override
    public Object getSelectedItem() {
      return selectedItem;
    }

    @Override
    public String getElementAt(int index) {
      return keyAliases.get(index);
    }
  }

  /**
   * Listener for the Pure HTTP checkbox -> disables some elements
   */
  protected class PureHTTPActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Each toggle of the pure HTTP box recomputes the enable state of the crypto, General, HTTP,
      // SSL and protocol-dependent fields.
      enableFieldsForPureHttp();
    }
  }

  /**
   * Listener for the Enabled combo -> disables some elements
   */
  protected class EnabledActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs first so the stop-receiving box follows the new state even when no question is asked.
      panelGeneral.enableElementsDependingOnEnabled();
      // Uses the index selected before this change: if it was Both (1) or Send (2), sending was
      // already on and there is nothing to release.
      if (panelGeneral.isSendReceiveEnabled() || panelGeneral.isSendEnabled()) {
        return;
      }
      // Sending is switched on for a saved partner that does not send (disabled or receive only);
      // filling the form, new partners and duplicates never ask.
      if ((panelGeneral.cmbEnabled.getSelectedIndex() == 1 || panelGeneral.cmbEnabled.getSelectedIndex() == 2) && pIn != null
          && !duplicate && pIn.getEnabled() != 1 && pIn.getEnabled() != 2) {
        // Example: a stored partner with enabled 0 (None), still showing None, switched to Send
        // (2) gets this question; a partner stored as Both never does, even after passing through
        // None on screen.
        YMessageBoxYesNo ask = new YMessageBoxYesNo(tabbedContent, msg.getString("Gui.DetailsPartners.ReleaseTrans" + ".Ask"),
            msg.getString("Gui.DetailsPartners.ReleaseTrans.Ask.Text"));
        if (!ask.userChoseYes()) {
          return;
        }
        // Only a Yes answer sets the flag; No keeps the new selection but leaves the flag as it
        // was.
        releaseTransactionsOnSave = true;
      }
    }
  }

  /**
   * Sets the enable status of different elements of the dialog, depending on the master configuration
   */
  private void setCommFieldsEnabled() {

    // Refreshes server, port, URI, STL and retry fields from the master or from the own row first,
    // then does the same below for the HTTP user and password.
    panelGeneral.enableElementsDependingOnMaster();

    // Disable user/password depending on settings
    //
    boolean noMaster = !panelGeneral.isMasterFilled();
    panelHttpConfig.setHttpUserEnabled(noMaster);
    panelHttpConfig.setHttpPwdEnabled(noMaster);
    if (noMaster) {
      // Master field was deleted, so read user and password from own row
      if (pIn != null) {
        panelHttpConfig.setHttpUser(pIn.getHttpuser());
        panelHttpConfig.setHttpPwd(pIn.getHttppasswd());
      }
    } else {
      // We have a master, so read user and password from this row
      ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
      // The master is looked up by the ID in fldMaster; an ID unknown to the partner model yields
      // null and leaves the credential fields as they are, though they are still disabled.
      Partner m = pmodel.getGlobalPartner(panelGeneral.getMaster());
      if (m != null) {
        panelHttpConfig.setHttpUser(m.getHttpuser());
        panelHttpConfig.setHttpPwd(m.getHttppasswd());
      }
    }

    panelGeneral.enableElementsDependingOnEnabled();

  }

  /**
   * Disable elements not usable in pure HTTP mode
   */
  private void enableFieldsForPureHttp() {

    // While the box is checked this disables the fields; unchecked, it enables again those that
    // no other method enables, then lets the SSL and protocol settings decide on the rest.
    if (panelHttpConfig.isPureHTTP()) {

      // Disable cryptography and compression elements
      //
      panelAS2Crypt.enableFieldsForPureHttp();

      // Disable ack depending on settings
      //
      panelGeneral.enableFieldsForPureHttp();

      // Disable fields on HTTP panel depending on settings
      //
      panelHttpConfig.enableFieldsForPureHttp();
    } else {
      panelAS2Crypt.partnerCertsPanel.setEnabled(true);
      panelAS2Crypt.fldSign.setEnabled(true);
      panelGeneral.lblAckMode.setEnabled(true);
      panelGeneral.cmbAckMode.setEnabled(true);
      panelGeneral.fldAckMode.setEnabled(true);
      // Trace for an HTTP partner: setSSLFieldsEnabled re-enables the protocol combo when SSL is
      // off, and setSmtpFieldsEnabled re-enables encrypt if a certificate exists, compression,
      // legacy MDN, auto ack and, through the ack listener, the timeout and email fields.
      panelSslConfig.setSSLFieldsEnabled();
      setSmtpFieldsEnabled();
    }
  }

  /**
   * Enable/disable elements depending on the selected protocol
   */
  private void setSmtpFieldsEnabled() {

    // Pure HTTP mode owns these fields, so nothing here may re-enable what enableFieldsForPureHttp
    // disabled.
    if (panelHttpConfig.isPureHTTP()) {
      return;
    }

    // Without an SMTP license the protocol combo is hidden; this method never shows it again.
    if (!smtpAvailable) {
      panelGeneral.setSmtpVisible(false);
    }

    boolean smtp = panelGeneral.isSmtp();
    boolean smtpSMIME = panelGeneral.isSmtpSMIME();
    boolean smtpPGP = panelGeneral.isSmtpPGP();
    boolean master = panelGeneral.isMasterFilled();

    // For SMTP this clears server, port, URI and STL and switches the From/To labels.
    panelGeneral.enableElementsDependingOnSmtp(smtp);

    // Disable user/password depending on settings
    //
    if (smtp) {
      // An SMTP partner has no HTTP credentials, so both are blanked; switching back to HTTP does
      // not restore them.
      panelHttpConfig.setHttpUser("");
      panelHttpConfig.setHttpPwd("");
    }
    // Credentials stay editable only without a master, whatever the protocol.
    panelHttpConfig.setHttpUserEnabled(!master);
    panelHttpConfig.setHttpPwdEnabled(!master);

    // Disable "force single file" depending on settings
    //
    if (editable) {
      // Only in editable forms: for SMTP the box is disabled and cleared, and switching back to
      // HTTP re-enables it but leaves it unchecked.
      panelInterfaces.setForceSingleFileEnabled(!smtp);
      if (smtp) {
        panelInterfaces.setForceSingleFile(false);
      }
    }

    // Disable SSL/HTTP tab pages for SMTP
    //
    if (smtp) {
      // The SSL (2) and HTTP (3) tabs are greyed out and disabled for either SMTP variant.
      tabbedContent.setEnabledAt(2, false);
      tabbedContent.setForegroundAt(2, java.awt.Color.GRAY);
      tabbedContent.setEnabledAt(3, false);
      tabbedContent.setForegroundAt(3, java.awt.Color.GRAY);
      // A disabled tab must not stay selected, so the view falls back to General (0). Example:
      // with the HTTP tab open and the protocol switched to SMTP (PGP), General is shown.
      int selIdx = tabbedContent.getSelectedIndex();
      if (selIdx == 2 || selIdx == 3) {
        tabbedContent.setSelectedIndex(0);
      }
    } else {
      tabbedContent.setEnabledAt(2, true);
      tabbedContent.setForegroundAt(2, java.awt.Color.BLACK);
      tabbedContent.setEnabledAt(3, true);
      tabbedContent.setForegroundAt(3, java.awt.Color.BLACK);
    }

    // Disable crypt settings depending on settings
    //
    panelAS2Crypt.enableElementsDependingOnSmtpPGP(smtpPGP);
    // The crypto calls here run PGP, then SMTP, then S/MIME, and later ones override earlier ones.
    // S/MIME: the PGP step enables legacy MDN, the SMTP step does nothing, the S/MIME step
    // disables compression and legacy MDN. PGP: legacy MDN off, compression follows encrypt. HTTP:
    // the SMTP step enables compression and legacy MDN.
    panelAS2Crypt.setTitleDependingOnSmtpPGP(smtpPGP);

    // Disable crypt settings depending on settings
    //
    panelAS2Crypt.enableElementsDependingOnSmtp(smtp);

    // Disable crypt settings depending on settings
    //
    panelAS2Crypt.enableElementsDependingOnSmtpSMIME(smtpSMIME);

    // Disable ack depending on settings
    //
    panelGeneral.triggerAckModeListener();

    // Disable algorithm depending on settings
    //
    panelAS2Crypt.setCryptAlgorithmFieldsEnabled();

  }

  /**
   * Verifies content of dialog; Error messages are shown, if necessary.
   *
   * @return true=ok (no errors found)
   */
  @Override
  public boolean verifyDialog(final JDialog parent) {

    // Sections are checked in the order General, mail policy, customer number policy; the first
    // failure brings its tab (0, 4 or 5) to the front and stops, so later checks do not run.
    if (!panelGeneral.verifyDialog(parent)) {
      tabbedContent.setSelectedIndex(0);
      return false;
    }

    // The two policy checks run only when the server settings read in initDetails demand them.
    if (guiPolicyOperatorMailMandatory) {
      if (!panelMailConfig.verifyIfOperatorMailMandatory(parent)) {
        tabbedContent.setSelectedIndex(4);
        return false;
      }
    }

    if (guiPolicyCustomerNumberMandatory) {
      if (!panelInterfaces.verifyCustomerNumber(parent, panelGeneral.getPID())) {
        tabbedContent.setSelectedIndex(5);
        return false;
      }
    }

    return true;
  }

  /*
   * Panel which holds the "General" data set within the partner dialog
   */
  private class PanelGeneral extends JPanel {

    private JLabel lblPID = null;
    private JLabel lblMaster = null;
    private JLabel lblForward = null;
    private JLabel lblAs2From = null;
    private JLabel lblAs2To = null;
    private JLabel lblServer = null;
    private JLabel lblPort = null;
    private JLabel lblURI = null;
    private JLabel lblSTL = null;
    private JLabel lblAckMode = null;
    private JLabel lblEmail = null;
    private JLabel lblMdnTimeout = null;
    private JLabel lblRetryPattern = null;
    private JLabel lblDescr = null;
    private JLabel lblInterface = null;

    /**
     * For a stored partner this field is not laid out but still holds the stored ID, which
     * getValues and the audit log lookup read.
     */
    private YTextField fldPID = null;
    /**
     * The index is the stored protocol code: 0 HTTP, 1 SMTP (S/MIME), 2 SMTP (PGP); isSmtp,
     * isSmtpSMIME and isSmtpPGP test these indices.
     */
    private JComboBox<String> cmbSmtp = null;
    private JComboBox<String> cmbMaster = null;
    /**
     * Holds the master's partner ID and is what isMasterFilled and the copy logic test;
     * PartnerActionListener keeps it in step with cmbMaster, and read-only forms show it instead
     * of the combo.
     */
    private JTextField fldMaster = null;
    private JComboBox<String> cmbForward = null;
    private JTextField fldForward = null;
    private JTextField fldAs2From = null;
    private JTextField fldAs2To = null;
    private JTextField fldServer = null;
    private JTextField fldPort = null;
    private JTextField fldURI = null;
    private JTextField fldSTL = null;
    private JComboBox<String> cmbAckMode = null;
    private JTextField fldAckMode = null;
    private JTextField fldEmail = null;
    private JTextField fldMdnTimeout = null;
    private JCheckBox fldAutoAck = null;
    private JTextField fldRetryPattern = null;
    /**
     * The index is the stored enabled code: 0 None, 1 Both, 2 Send, 3 Recv, following the statuses
     * array in createFields.
     */
    private YComboBox<String> cmbEnabled = null;
    private JCheckBox fldStopReceiving = null;
    private JTextArea fldDescr = null;
    /**
     * Also carries the partner's interface selection: createExtendedBorderTitle loads it from the
     * partner and copyValuesToPartner writes it back.
     */
    private SimpleInterfaceChooser cmbInterfaceForMultipleSelect = null;

    /**
     * Labels and fields must exist before the layout places them; the focus policy is installed
     * only for editable forms.
     */
    protected PanelGeneral() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    private void createLabels() {
      lblPID = new JLabel(msg.getString("Gui.DetailsPartners.PartnerID"));
      lblMaster = new JLabel(msg.getString("Gui.DetailsPartners.MasterID"));
      lblForward = new JLabel(msg.getString("Gui.DetailsPartners.ForwardID"));
      lblAs2From = new JLabel(msg.getString("Gui.DetailsPartners.AS2From"));
      lblAs2To = new JLabel(msg.getString("Gui.DetailsPartners.AS2To"));
      lblServer = new JLabel(msg.getString("Gui.DetailsPartners.Server"));
      lblPort = new JLabel(msg.getString("Gui.DetailsPartners.Port"));
      lblURI = new JLabel(msg.getString("Gui.DetailsPartners.URI"));
      lblSTL = new JLabel(msg.getString("Gui.DetailsPartners.STL"));
      lblAckMode = new JLabel(msg.getString("Gui.DetailsPartners.AckMode"));
      lblEmail = new JLabel(msg.getString("Gui.DetailsPartners.Email"));
      lblMdnTimeout = new JLabel(msg.getString("Gui.DetailsPartners.MdnTimeout"));
      lblRetryPattern = new JLabel(msg.getString("Gui.DetailsPartners.Retries"));
      lblDescr = new JLabel(msg.getString("Gui.DetailsPartners.Descr"));
      lblInterface = new JLabel(msg.getString("Gui.DetailsPartners.Interface"));
    }

    private void createFields() {
      fldPID = new YTextField(18, editable);
      // The validity checker against all partner IDs is attached only when a new ID is being
      // entered, matching the duplicate check in verifyDialog.
      if (editable && (pIn == null || duplicate)) {
        // Attach this input field to the model of all existing partner profiles and register as field
        // verifier for entered values
        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        fldPID.registerValidityChecker(pmodel);
      }

      // create a new combo box giving the choice of HTTP or SMTP protocol
      String[] protocols = {"HTTP", "SMTP (S/MIME)", "SMTP (PGP)"};
      cmbSmtp = new JComboBox<>(protocols);
      cmbSmtp.addActionListener(new SmtpActionListener());

      // create the interface chooser element for multiple selects
      cmbInterfaceForMultipleSelect = new SimpleInterfaceChooser(clusterEdition);

      // Master and forward use separate model instances built from pIn; the selected entry is
      // turned back into a partner ID with ModelPartnersCombo.getPidFromComboBoxEntry.
      cmbMaster = new JComboBox<>(new ModelPartnersCombo(pIn));
      cmbMaster.addActionListener(new PartnerActionListener());
      cmbForward = new JComboBox<>(new ModelPartnersCombo(pIn));
      fldMaster = new YTextField(18, editable);
      fldForward = new YTextField(18, editable);
      fldAs2From = new YTextField(18, editable);
      fldAs2To = new YTextField(18, editable);
      fldServer = new YTextField(18, editable);
      fldPort = new YTextField(4, editable, "0");
      fldURI = new YTextField(8, editable);
      fldSTL = new YTextField(18, editable, "1");
      cmbAckMode = new JComboBox<>(new ModelAckModeCombo());
      cmbAckMode.addActionListener(new AckModeActionListener());
      fldAckMode = new YTextField(18, editable);
      fldEmail = new YTextField(18, editable);
      fldMdnTimeout = new YTextField(18, editable);
      String lblAutoAck = msg.getString("Gui.DetailsPartners.AutoAck");
      fldAutoAck = new YCheckBox(lblAutoAck, editable);
      fldRetryPattern = new YTextField(18, editable);
      String[] statuses = {msg.getString("Gui.DetailsPartners.Enabled.None"),
          msg.getString("Gui.DetailsPartners.Enabled.Both"),
          msg.getString("Gui.DetailsPartners.Enabled.Send"),
          msg.getString("Gui.DetailsPartners.Enabled.Recv")};
      cmbEnabled = new YComboBox<>(statuses);
      // Read-only forms get no listener, so changing the combo there never asks about releasing
      // transactions.
      if (editable) {
        cmbEnabled.addActionListener(new EnabledActionListener());
      }
      String lblStopReceiving = msg.getString("Gui.DetailsPartners.StopReceiving");
      fldStopReceiving = new YCheckBox(lblStopReceiving, editable);
      fldDescr = new YTextArea(3, 18, editable);
      // The audit log button belongs to the outer class but is created here; it starts disabled
      // and enableFields(true) turns it on for stored partners.
      btnShowAuditLog = new YShowAuditLogButton();
      btnShowAuditLog.addActionListener(new ShowAuditLogActionListener());
      btnShowAuditLog.setEnabled(false);
    }

    private void layoutControls() {
      // RiverLayout constraints: "br" starts a new row, "tab" moves to the next column stop and
      // "hfill" stretches the component horizontally.
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));

      if (editable) {
        // Only new and duplicate partners show the ID field and protocol combo; stored partners
        // get three empty labels so the enabled combo stays in the same column.
        if (pIn == null || duplicate) {
          add("left", lblPID); // left
          add("tab", fldPID);
          add("tab", cmbSmtp); // right
        } else {
          add("left", new JLabel(""));
          add("tab", new JLabel(""));
          add("tab", new JLabel(""));
        }
        add("tab", cmbEnabled);
        if (secondaryInterfaceActive) {
          add("tab", lblInterface);
          add("tab", cmbInterfaceForMultipleSelect); // must be always last element in this row
        }

        add("br", lblAs2From); // line 2
      } else {
        add("left", lblAs2From);
      }
      add("tab", fldAs2From);
      add("tab", lblServer);
      add("tab", fldServer);
      add("tab", lblAckMode);
      if (editable) {
        // Editable forms show combo boxes; read-only forms show plain text fields with the same
        // values, here for the ack mode and further down for master and forward.
        add("tab hfill", cmbAckMode);
      } else {
        add("tab hfill", fldAckMode);
      }

      add("br", lblAs2To); // line 3
      add("tab", fldAs2To);
      add("tab", lblPort);

      // Port and URI share one sub-panel so that together they fit a single column.
      JPanel portUriPanel = new YSubPanel();
      portUriPanel.add("left", fldPort);
      portUriPanel.add("tab", lblURI);
      portUriPanel.add("tab hfill", fldURI);
      add("tab", portUriPanel);
      add("tab", lblMdnTimeout);
      add("tab hfill", fldMdnTimeout);

      if (editable) {
        add("br", new JLabel(""));              // line 4
        add("tab", new JLabel(""));
        add("tab", lblSTL);
        add("tab", fldSTL);
        add("tab", lblEmail);
        add("tab hfill", fldEmail);

        add("br", new JLabel(""));              // line 5
        add("tab", new JLabel(""));
        add("tab", lblRetryPattern);
        add("tab", fldRetryPattern);
        add("tab hfill", fldAutoAck);

        add("br", new JLabel(""));              // line 6
        add("tab", new JLabel(""));
        add("tab", lblMaster);
        add("tab hfill", cmbMaster);

        add("br", new JLabel(""));              // line 7
        add("tab", new JLabel(""));
        add("tab", lblForward);
        add("tab hfill", cmbForward);

        // The stop-receiving box is laid out only when the server protocol generation is above 22;
        // it is still created, filled and copied otherwise.
        if (GuiMain.getSrvProtoGen() > 22) {
          add("br", new JLabel(""));          // line 8
          add("tab", new JLabel(""));
          add("tab", fldStopReceiving);
        }

      } else {
        add("br", lblRetryPattern); // line 4
        add("tab", fldRetryPattern);
        add("tab", lblSTL);
        add("tab", fldSTL);
        add("tab", lblEmail);
        add("tab hfill", fldEmail);

        add("br", lblMaster); // line 5
        add("tab", fldMaster);
        add("tab", lblForward);
        add("tab", fldForward);
        add("tab hfill", fldAutoAck);

        if (GuiMain.getSrvProtoGen() > 22) {
          add("br hfill", fldStopReceiving);          // line 6
        }
      }

      // The description label and the audit log button are stacked in one sub-panel in the label
      // column, beside the scrollable description.
      JPanel labelAndButtonPanel = new YSubPanel();
      labelAndButtonPanel.add("left", lblDescr);
      labelAndButtonPanel.add("br center", btnShowAuditLog);

      add("br", labelAndButtonPanel);
      add("tab hfill", new JScrollPane(fldDescr));
      add("br", partnerStatusPanel);
    }

    // Set focus traversal for this panel
    private void setFocusTraversalPolicy() {
      // Tab order covers only input fields; the ID field is included only when it is laid out, and
      // the protocol combo only when SMTP is licensed, since it is hidden otherwise.
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      if (pIn == null || duplicate) {
        ftp.addComponent(fldPID);
        if (smtpAvailable) {
          ftp.addComponent(cmbSmtp);
        }
      }
      ftp.addComponent(fldAs2From);
      ftp.addComponent(fldAs2To);
      ftp.addComponent(fldServer);
      ftp.addComponent(fldPort);
      ftp.addComponent(fldURI);
      ftp.addComponent(fldSTL);
      ftp.addComponent(fldRetryPattern);
      ftp.addComponent(cmbMaster);
      ftp.addComponent(cmbForward);
      ftp.addComponent(cmbAckMode);
      ftp.addComponent(fldMdnTimeout);
      ftp.addComponent(fldEmail);
      ftp.addComponent(fldDescr);
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /*
     * Clear all values of panel
     */
    void setDefaultValues() {

      // Setting index 0 fires SmtpActionListener; without an HTTP license that listener already
      // moves the combo to 1, and the check at the end repeats this once the other fields are
      // reset.
      cmbSmtp.setSelectedIndex(0); // Default protocol is HTTP
      fldPID.setText(""); // Default partner ID is empty
      if (cmbMaster != null) {
        cmbMaster.setSelectedIndex(0);
        fldMaster.setText("");
      }
      if (cmbForward != null) {
        cmbForward.setSelectedIndex(0);
        fldForward.setText("");
      }
      fldAs2From.setText(""); // Default is empty
      fldAs2To.setText(""); // Default is empty
      fldServer.setText(""); // Default is empty
      fldPort.setText("0"); // Default is 0
      fldURI.setText(""); // Default is empty
      fldSTL.setText("1"); // Default is 1
      cmbAckMode.setSelectedIndex(0); // Default is no ack
      // The read-only text field mirrors the combo's displayed text, here the first ack mode
      // entry.
      fldAckMode.setText((String) cmbAckMode.getSelectedItem());
      fldEmail.setText(""); // default is ""
      fldMdnTimeout.setText("0"); // Default is 0
      fldAutoAck.setSelected(true); // Default is enabled
      cmbEnabled.setSelectedIndex(1); // Default status is "send and receive"
      fldRetryPattern.setText(""); // Default is no retries
      fldStopReceiving.setSelected(false);
      fldDescr.setText(""); // Default is empty
      if (!httpAvailable && smtpAvailable) {
        cmbSmtp.setSelectedIndex(1); // Default protocol is S/MIME
      }
    }

    /*
     * Fill panel with values from a transaction (only for general tab panel)
     */
    void setValues(final Transaction t) {

      // The transaction's protocol code is used directly as combo index, which fires
      // SmtpActionListener before the identifiers are set.
      cmbSmtp.setSelectedIndex(t.getSmtp());
      fldAs2From.setText(t.getMyid());
      fldAs2To.setText(t.getHisid());
      // server fields are only filled for HTTP partners
      if (cmbSmtp.getSelectedIndex() == 0) {
        fldServer.setText(t.getServer());
        fldPort.setText(String.valueOf(t.getPortno()));
        fldURI.setText(t.getUri());
      }

    }

    /**
     * Fill panel with values from a partner
     */
    void setValues(final Partner p) {

      // The protocol goes first: it fires SmtpActionListener and fixes the length of the ack mode
      // list, which decides whether the stored ack mode index below is valid.
      cmbSmtp.setSelectedIndex(p.getSmtp());
      // A duplicate keeps the ID field empty so that a new ID has to be entered.
      if (!duplicate) {
        fldPID.setText(p.getPid());
      }

      Partner m = null;
      if (cmbMaster != null) {
        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        m = pmodel.getGlobalPartner(p.getMaster());
        // The master is resolved through the partner model; an empty or unknown master ID gives
        // null, which is passed on both to getComboBoxEntryFromPartner and to the border title.
        cmbMaster.setSelectedItem(ModelPartnersCombo.getComboBoxEntryFromPartner(m));
      }
      // Building the title also loads the partner's interface selection into the chooser.
      setTitle(createExtendedBorderTitle(p, m));
      fldMaster.setText(p.getMaster());
      if (cmbForward != null) {
        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        Partner f = pmodel.getGlobalPartner(p.getForward());
        cmbForward.setSelectedItem(ModelPartnersCombo.getComboBoxEntryFromPartner(f));
      }
      fldForward.setText(p.getForward());
      fldAs2From.setText(p.getMyid());
      fldAs2To.setText(p.getHisid());
      fldServer.setText(p.getServer());
      fldPort.setText(String.valueOf(p.getPortno()));
      fldURI.setText(p.getUri());
      fldSTL.setText(String.valueOf(p.getStl()));
      // Example: an SMTP partner has only two ack modes, so a stored mode 3 is out of range,
      // setSelectedIndex throws IllegalArgumentException, and No ack (0) is shown instead.
      try {
        cmbAckMode.setSelectedIndex(p.getAckmode());
      } catch (IllegalArgumentException e) {
        // Fall back to "No ack" for an unknown ack mode
        cmbAckMode.setSelectedIndex(0);
      }
      fldAckMode.setText((String) cmbAckMode.getSelectedItem());
      fldEmail.setText(p.getEmail());
      fldMdnTimeout.setText(String.valueOf(p.getMdntimeout()));
      fldAutoAck.setSelected(p.getAutoack() != 0);
      fldStopReceiving.setSelected(p.getStopReceiving() != 0);
      // In editable forms this can fire EnabledActionListener; its comparison with
      // pIn.getEnabled() keeps loading the form from asking the release question.
      cmbEnabled.setSelectedIndex(p.getEnabled());
      fldRetryPattern.setText(p.getRetryPattern());
      fldDescr.setText(p.getDescr());

    }

    /*
     * Copy all values of panel to a partner object
     */
    void copyValuesToPartner(final Partner p) {

      // Reads widget state back into p; numeric fields are parsed without catching errors, so
      // verifyDialog must have passed first.
      p.setSmtp(cmbSmtp.getSelectedIndex());
      p.setPid(fldPID.getText().trim());

      // Master and forward IDs come from the combos, not from fldMaster or fldForward.
      p.setMaster(ModelPartnersCombo.getPidFromComboBoxEntry((String) cmbMaster.getSelectedItem()));
      p.setForward(ModelPartnersCombo.getPidFromComboBoxEntry((String) cmbForward.getSelectedItem()));

      p.setMyid(fldAs2From.getText());
      p.setHisid(fldAs2To.getText());
      p.setAckmode(cmbAckMode.getSelectedIndex());
      p.setDescr(fldDescr.getText());
      p.setMdntimeout(Integer.parseInt(fldMdnTimeout.getText()));
      p.setEmail(fldEmail.getText());
      p.setAutoack(fldAutoAck.isSelected() ? 1 : 0);
      p.setStopReceiving(fldStopReceiving.isSelected() ? 1 : 0);
      p.setEnabled(cmbEnabled.getSelectedIndex());
      if (secondaryInterfaceActive) {
        p.setInterfaceUsage(cmbInterfaceForMultipleSelect);
      }

      // Without a master the displayed connection fields are stored. With a master the values come
      // from pIn, the partner as it was loaded, not from the master values shown on screen; for a
      // new partner with a master none of these fields is set here.
      if (fldMaster.getText().equals("")) {
        // No master set -> store data of this partner
        p.setServer(fldServer.getText());
        p.setPortno(Integer.parseInt(fldPort.getText()));
        p.setUri(fldURI.getText());
        p.setRetryPattern(fldRetryPattern.getText());
        p.setStl(Integer.parseInt(fldSTL.getText()));
      } else {
        if (pIn != null) {
          // Master set -> copy relevant data
          p.setServer(pIn.getServer());
          p.setPortno(pIn.getPortno());
          p.setUri(pIn.getUri());
          p.setRetryPattern(pIn.getRetryPattern());
          p.setHttpuser(pIn.getHttpuser());
          p.setHttppasswd(pIn.getHttppasswd());
          p.setStl(pIn.getStl());
        }
      }
    }

    /**
     * Sets the title of this panel
     */
    protected void setTitle(final String title) {
      setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Extends the title string with information about master partner and secondary interface selection
     *
     * @param p Partner to be checked
     */
    private String createExtendedBorderTitle(Partner p, InterfaceUsage m) {
      // Example: base title T, partner ID P1, no master gives "T [P1] <complete URL> " with a
      // trailing space; with a master "(M)" takes the last slot.
      String extendedBorderTitle = String.format("%s [%s] %s %s", borderTitle, p.getPid(), p.getCompleteUrl(),
          m != null ? "(M)" : "");
      if (secondaryInterfaceActive) {
        // Side effect: loads the partner's interface usage into the chooser, which is the only
        // place where setValues fills it.
        cmbInterfaceForMultipleSelect.setInterfaceUsage(p);
        extendedBorderTitle += ("   <" + cmbInterfaceForMultipleSelect.getSelection() + ">");
      }
      if (p.getEnabled() == 0) {
        extendedBorderTitle += ("   !!! " + msg.getString("Gui.DetailsPartners.Partner.Disabled") + " !!!");
      }
      // Enabled 2 (Send) means receiving is off and 3 (Recv) means sending is off; both get the
      // partial marker, while 0 gets the full disabled marker and 1 gets none.
      boolean recvDisabled = p.getEnabled() == 2;
      boolean sendDisabled = p.getEnabled() == 3;
      if (recvDisabled | sendDisabled) {
        extendedBorderTitle += ("   !!! " + msg.getString("Gui.DetailsPartners.Partner.Disabled.Partially") + " !!!");
      }
      return extendedBorderTitle;
    }

    /**
     * Disable some elements depending on Pure HTTP field
     */
    void enableFieldsForPureHttp() {
      // Called only while pure HTTP is checked: ack, email, MDN timeout, auto ack and the protocol
      // combo are all turned off.
      lblAckMode.setEnabled(false);
      lblEmail.setEnabled(false);
      lblMdnTimeout.setEnabled(false);
      cmbAckMode.setEnabled(false);
      // Resetting to index 0 fires AckModeActionListener, which also disables the timeout and
      // email fields.
      cmbAckMode.setSelectedIndex(0); // reset ack mode to no ack
      fldAckMode.setEnabled(false);
      // Locks the protocol; setSSLFieldsEnabled is what enables it again once pure HTTP is off and
      // SSL is not set.
      cmbSmtp.setEnabled(false);
      fldEmail.setEnabled(false);
      fldMdnTimeout.setEnabled(false);
      fldAutoAck.setEnabled(false);
    }

    /**
     * Disable some elements depending on SMTP field
     */
    void enableElementsDependingOnSmtp(boolean smtp) {
      // For SMTP the connection fields are reset to their defaults (empty server and URI, port 0,
      // STL 1), so switching back to HTTP shows these values rather than the earlier ones.
      if (smtp) {
        lblAs2From.setText(msg.getString("Gui.DetailsPartners.From"));
        lblAs2To.setText(msg.getString("Gui.DetailsPartners.To"));
        fldServer.setText("");
        fldPort.setText("0");
        fldURI.setText("");
        fldSTL.setText("1");
      } else {
        lblAs2From.setText(msg.getString("Gui.DetailsPartners.AS2From"));
        lblAs2To.setText(msg.getString("Gui.DetailsPartners.AS2To"));
      }
      lblServer.setEnabled(!smtp);
      lblPort.setEnabled(!smtp);
      lblURI.setEnabled(!smtp);
      lblSTL.setEnabled(!smtp);
      lblMaster.setEnabled(!smtp);
      lblForward.setEnabled(!smtp);
      // Server, port, URI and STL stay disabled under a master even for HTTP; labels, auto ack and
      // the master and forward widgets depend on the protocol only.
      boolean master = !fldMaster.getText().equals("");
      fldServer.setEnabled(!smtp && !master);
      fldPort.setEnabled(!smtp && !master);
      fldURI.setEnabled(!smtp && !master);
      fldSTL.setEnabled(!smtp && !master);
      fldAutoAck.setEnabled(!smtp);
      fldMaster.setEnabled(!smtp);
      cmbMaster.setEnabled(!smtp);
      fldForward.setEnabled(!smtp);
      cmbForward.setEnabled(!smtp);
    }

    /**
     * Disable some elements depending on master settings
     */
    void enableElementsDependingOnMaster() {

      // Disables the connection fields under a master and fills them with the master's values for
      // display; without a master, a stored partner's own values are put back.
      boolean noMaster = !isMasterFilled();

      fldServer.setEnabled(noMaster);
      fldPort.setEnabled(noMaster);
      fldURI.setEnabled(noMaster);
      fldSTL.setEnabled(noMaster);
      fldRetryPattern.setEnabled(noMaster);

      // For a new partner pIn is null, so removing the master leaves the master's values in the
      // fields, now editable.
      if (noMaster) {
        // Master field was deleted, so read host and uri from own row
        if (pIn != null) {
          fldServer.setText(pIn.getServer());
          fldPort.setText(String.valueOf(pIn.getPortno()));
          fldURI.setText(pIn.getUri());
          fldSTL.setText(String.valueOf(pIn.getStl()));
          fldRetryPattern.setText(pIn.getRetryPattern());
        }
      } else {
        // We have a master, so read host and uri from this row
        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        // An unknown master ID leaves the fields as they were, though disabled.
        Partner m = pmodel.getGlobalPartner(fldMaster.getText());
        if (m != null) {
          fldServer.setText(m.getServer());
          fldPort.setText(String.valueOf(m.getPortno()));
          fldURI.setText(m.getUri());
          fldSTL.setText(String.valueOf(m.getStl()));
          fldRetryPattern.setText(m.getRetryPattern());
        }
      }
    }

    /**
     * Disable some elements depending on partner enable state
     */
    void enableElementsDependingOnEnabled() {
      // Example: switching from Send (2) to Both (1) clears and disables the box, so a partner
      // saved as Both or Recv never carries stop-receiving.
      if (cmbEnabled.getSelectedIndex() == 0 || cmbEnabled.getSelectedIndex() == 2) {
        // Enable "stop receiving" checkbox for the states "none" and "send"
        fldStopReceiving.setEnabled(true);
      } else {
        // Disable/clear "stop receiving" checkbox otherwise
        fldStopReceiving.setEnabled(false);
        fldStopReceiving.setSelected(false);
      }
    }

    /**
     * Helper returning string containing master partner ID
     */
    String getMaster() {
      return fldMaster.getText();
    }

    /**
     * Helper returning state of master field
     *
     * @return true==master is configured
     */
    boolean isMasterFilled() {
      return !fldMaster.getText().equals("");
    }

    /**
     * Helper returning state of combo box field, which indicates, whether this is a SMTP/PGP partner
     *
     * @return true==SMTP/PGP
     */
    boolean isSmtpPGP() {
      return cmbSmtp.getSelectedIndex() == 2;
    }

    /**
     * Helper returning state of combo box field, which indicates, whether this is a SMTP/S-MIME partner
     *
     * @return true==S-MIME
     */
    boolean isSmtpSMIME() {
      return cmbSmtp.getSelectedIndex() == 1;
    }

    /**
     * Helper returning state of combo box field, which indicates, whether this is a SMTP partner
     *
     * @return true==SMTP/S-MIME
     */
    boolean isSmtp() {
      return cmbSmtp.getSelectedIndex() != 0;
    }

    /**
     * Returns whether the previously selected enable state was "send"
     *
     * @return true==send enabled
     */
    boolean isSendEnabled() {
      // Based on the selection before the latest change, as recorded by YComboBox;
      // EnabledActionListener uses it to see the state being left.
      return cmbEnabled.getPreviouslySelectedIndex() == 2;
    }

    /**
     * Same as isSendEnabled, but for Both (1).
     */
    boolean isSendReceiveEnabled() {
      return cmbEnabled.getPreviouslySelectedIndex() == 1;
    }

    /**
     * Enables/disables SMTP field
     */
    void setSmtpEnabled(boolean enabled) {
      cmbSmtp.setEnabled(enabled);
    }

    /**
     * Shows/hides SMTP field
     */
    void setSmtpVisible(boolean visible) {
      cmbSmtp.setVisible(visible);
    }

    /**
     * Returns the content of the partner ID field (with whitespaces trimmed at start/end)
     *
     * @return String field content
     */
    String getPID() {
      return fldPID.getText().trim();
    }

    /**
     * Re-selecting the current item makes the combo notify its action listeners even though the
     * item is unchanged, so AckModeActionListener recomputes the dependent fields.
     */
    void triggerAckModeListener() {
      // Used to update enabledness of ack mode related fields
      cmbAckMode.setSelectedItem(cmbAckMode.getSelectedItem());
    }

    /**
     * Verify general profile data
     *
     * @return true if verification was successful
     */
    boolean verifyDialog(final JDialog parent) {

      // Checks run in a fixed order; the first failure shows an error, focuses the offending field
      // and returns false, leaving later checks and the trimming at the end undone.
      String pid = getPID();
      if (pid.equals("")) {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorEmptyField"));
        fldPID.requestFocus();
        return false;
      }
      // The literal text null in any letter case is rejected as an ID.
      if (pid.equalsIgnoreCase("null")) {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorNullValue"));
        fldPID.requestFocus();
        return false;
      }
      // The duplicate-ID check against the partner model runs for a new ID: a new partner or a
      // duplicate.
      if (pIn == null || duplicate) {
        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        if (pmodel.exists(pid)) {
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorDuplicateID"));
          fldPID.requestFocus();
          return false;
        }
      }

      // HTTP partners need a server
      if (fldServer.getText().isBlank() && cmbSmtp.getSelectedIndex() == 0) {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorServer"));
        fldServer.requestFocus();
        return false;
      }

      // The port must be a non-negative integer, so the default 0 passes; negative values reach
      // the same error path by throwing NumberFormatException.
      try {
        int num = Integer.parseInt(fldPort.getText());
        if (num < 0) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException e) {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorPortNo"));
        fldPort.requestFocus();
        return false;
      }

      // A non-empty URI must start with a slash; an empty URI passes.
      if (!fldURI.getText().equals("") && fldURI.getText().charAt(0) != '/') {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorURI"));
        fldURI.requestFocus();
        return false;
      }

      // STL must be at least 1; for example 0 or text such as 1a is rejected.
      try {
        int num = Integer.parseInt(fldSTL.getText());
        if (num < 1) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException e) {
        new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorSTL"));
        fldSTL.requestFocus();
        return false;
      }

      if (fldMdnTimeout != null) {
        try {
          int num = Integer.parseInt(fldMdnTimeout.getText());
          if (num < 0) {
            throw new NumberFormatException();
          }
        } catch (NumberFormatException e) {
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorMdnTimeout"));
          fldMdnTimeout.requestFocus();
          return false;
        }
      }

      // Accepted patterns: empty, "-", or comma-separated integers optionally ending in "*".
      // Example: "5,10,*" splits into three parts, the trailing "*" is dropped and 5 and 10 parse;
      // "5,*,10" fails because "*" is not last.
      String pattern = fldRetryPattern.getText();
      if (!pattern.equals("")) { // empty pattern means: no retries
        boolean ok = false;
        if (pattern.equals("-")) { // "-" means: one try, no retries.
          ok = true;
        }
        if (!ok) {
          ok = true;
          try {
            // A pattern made only of commas, such as ",", splits into an empty array, so parts[len
            // - 1] throws ArrayIndexOutOfBoundsException, which is why that exception is caught as
            // well.
            String[] parts = pattern.split(",");
            int len = parts.length;
            // check if last element of list is "*" and skip it if found
            if (parts[len - 1].equals("*")) {
              // Example: "*" alone leaves len 0, so nothing is parsed and the pattern passes.
              len--;
            }
            // verify, that each preceding element in list are numbers
            for (int i = 0; i < len; i++) {
              Integer.parseInt(parts[i]);
            }
          } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            ok = false;
          }
        }
        if (!ok) {
          String errormessage = msg.getString("Gui.DetailsPartners.ErrorRetryPattern");
          errormessage = errormessage + " " + msg.getString("Gui.DetailsPartners.ErrorRetryPattern2");
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errormessage);
          fldRetryPattern.requestFocus();
          return false;
        }
      }

      // The address checks come after the numeric ones, and both may rewrite their fields to lower
      // case.
      if (!verifySMTPEmail(parent)) {
        return false;
      }

      if (!verifyMDNEmail(parent)) {
        return false;
      }

      // Warn if no secondary interface has been selected
      if (cmbInterfaceForMultipleSelect != null && cmbInterfaceForMultipleSelect.getSelection().equals("")) {
        String okButton = msg.getString("Gui.DetailsPartners.PanelGeneral.Interface.OKButton");
        String forceButton = msg.getString("Gui.DetailsPartners.PanelGeneral.Interface.ForceButton");
        String[] opts = {okButton, forceButton};
        YMessageBoxFlexible askForce = new YMessageBoxFlexible(parent, msg.getString("Gui.DetailsPartners.PanelGeneral.Interface.Warning"), msg.getString(
            "Gui.DetailsPartners.PanelGeneral.Interface.AtLeastOne"), JOptionPane.INFORMATION_MESSAGE, opts, okButton);
        // Without a selected interface, saving continues only if the user picks the force button;
        // the default button returns focus to the chooser.
        if (!askForce.getValue().equals(forceButton)) {
          cmbInterfaceForMultipleSelect.requestFocus();
          return false;
        }
      }

      // Trim whitespaces from AS2 header fields
      //
      fldAs2From.setText(fldAs2From.getText().trim());
      // Trimming happens only once all checks have passed, so getValues then stores the trimmed
      // identifiers.
      fldAs2To.setText(fldAs2To.getText().trim());

      return true;
    }

    /**
     * Verify S/MIME partner mail data
     *
     * @return true if verification was successful
     */
    private boolean verifySMTPEmail(final JDialog parent) {

      // Only SMTP partners (index 1 or 2) use email addresses as From and To identifiers.
      if (cmbSmtp.getSelectedIndex() != 0) {
        // Validate email addresses for S/MIME/PGP transmission
        //
        String errMsg = msg.getString("Gui.DetailsPartners.ErrorMailAddress");
        try {
          // The InternetAddress constructor rejects malformed syntax, and its message is appended
          // to the error in brackets; it can accept an address without a domain, so the separate @
          // test follows.
          new InternetAddress(fldAs2From.getText());
        } catch (AddressException e) {
          errMsg = errMsg + " [" + e.getMessage() + " ]";
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
          fldAs2From.requestFocus();
          return false;
        }
        if (!fldAs2From.getText().contains("@")) {
          errMsg = errMsg + " [ @ character is missing ]";
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
          fldAs2From.requestFocus();
          return false;
        }

        // The literal "*@*" is accepted as To without any parsing.
        if (!fldAs2To.getText().equals("*@*")) {
          try {
            new InternetAddress(fldAs2To.getText());
          } catch (AddressException e) {
            errMsg = errMsg + " [" + e.getMessage() + " ]";
            new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
            fldAs2To.requestFocus();
            return false;
          }
          if (!fldAs2To.getText().contains("@")) {
            errMsg = errMsg + " [ @ character is missing ]";
            new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
            fldAs2To.requestFocus();
            return false;
          }
        }

        // Convert email to lower case
        //
        fldAs2From.setText(fldAs2From.getText().toLowerCase());
        // Lower-casing happens only after both addresses pass, so a failure leaves the typed text
        // untouched.
        fldAs2To.setText(fldAs2To.getText().toLowerCase());
      }
      return true;
    }

    /**
     * Verify MDN mail data
     *
     * @return true if verification was successful
     */
    private boolean verifyMDNEmail(final JDialog parent) {

      // An empty MDN address is allowed; otherwise the same parse and @ checks as for the SMTP
      // addresses apply.
      if (fldEmail != null && !fldEmail.getText().equals("")) {
        String errMsg = msg.getString("Gui.DetailsPartners.ErrorMailAddress");
        try {
          new InternetAddress(fldEmail.getText());
        } catch (AddressException e) {
          errMsg = errMsg + " [" + e.getMessage() + " ]";
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
          fldEmail.requestFocus();
          return false;
        }
        if (!fldEmail.getText().contains("@")) {
          errMsg = errMsg + " [ @ character is missing ]";
          new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errMsg);
          fldEmail.requestFocus();
          return false;
        }

        // Convert email to lower case
        //
        fldEmail.setText(fldEmail.getText().toLowerCase());
      }
      return true;
    }

    /**
     * Model class for MDN modes. Holds the list of modes
     */
    protected class ModelAckModeCombo extends AbstractListModel<String> implements ComboBoxModel<String> {

      /**
       * Positions are the stored ack mode codes: for AS2 0 No, 1 Sync, 2 Async, 3 Mail; for SMTP 0
       * No, 1 Mail.
       */
      String[] ackModesAS2 = {msg.getString("Gui.DetailsPartners.No"), msg.getString("Gui.DetailsPartners.Sync"),
          msg.getString("Gui.DetailsPartners.Async"), msg.getString("Gui.DetailsPartners.Mail")};
      String[] ackModesSMTP = {msg.getString("Gui.DetailsPartners.No"), msg.getString("Gui.DetailsPartners.Mail")};
      private Object selectedItem;

      @Override
      public int getSize() {
        // Content depends on the protocol combo at call time, so the list shrinks to two entries
        // for SMTP; the model sends no change event when the protocol changes.
        return cmbSmtp.getSelectedIndex() != 0 ? ackModesSMTP.length : ackModesAS2.length;
      }

      @Override
      public void setSelectedItem(Object o) {
        this.selectedItem = o;
      }

      @Override
      public Object getSelectedItem() {
        return selectedItem;
      }

      @Override
      public String getElementAt(int index) {
        return cmbSmtp.getSelectedIndex() != 0 ? ackModesSMTP[index] : ackModesAS2[index];
      }
    }

    /**
     * Listener for the ack mode combo -> disables some elements
     */
    protected class AckModeActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {

        boolean asyncAck = false;
        boolean mailAck = false;

        // Example: HTTP with index 2 enables only the MDN timeout; HTTP index 3 or SMTP index 1
        // enables timeout and email; any other index disables both.
        if (cmbSmtp.getSelectedIndex() == 0) {
          switch (cmbAckMode.getSelectedIndex()) {
            case 2:
              asyncAck = true;
              break;
            case 3:
              mailAck = true;
              break;
            default:
              break;
          }
        } else {

          if (cmbAckMode.getSelectedIndex() == 1) {
            mailAck = true;
          }
        }
        lblMdnTimeout.setEnabled(asyncAck || mailAck);
        fldMdnTimeout.setEnabled(asyncAck || mailAck);
        lblEmail.setEnabled(mailAck);
        fldEmail.setEnabled(mailAck);
      }
    }

    /**
     * Listener for audit log button -> shows audit log
     */
    protected class ShowAuditLogActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {

        ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
        try {
          // The lookup uses the untrimmed ID field text; a failure is printed and shown in an
          // error box.
          String auditLog = pmodel.getAuditLogForPartner(fldPID.getText());
          new DialogAuditLog(auditLog);
        } catch (IOException e1) {
          e1.printStackTrace();
          new YMessageBoxError(tabbedContent, msg.getString("Gui.Details.Error"), e1.toString());
        }
      }
    }

    /**
     * Listener for the SMTP combo -> disables some elements
     */
    protected class SmtpActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Without an HTTP license HTTP cannot stay chosen: the combo is moved to S/MIME (1) before
        // the enable states are recomputed.
        if (!httpAvailable && cmbSmtp.getSelectedIndex() == 0) {
          cmbSmtp.setSelectedIndex(1);
        }
        setSmtpFieldsEnabled();
      }
    }

    /**
     * Listener for the combo box "Master" -> triggers update of dependent fields when master partner is changed
     */
    protected class PartnerActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {

        // Keeps fldMaster, which the enable logic tests, in step with the combo, then refreshes
        // connection fields and credentials from the new master or the own row.
        fldMaster.setText(ModelPartnersCombo.getPidFromComboBoxEntry((String) cmbMaster.getSelectedItem()));
        setCommFieldsEnabled();
      }
    }
  }

  /*
   * Panel which holds the "AS Crypt" data set within the partner dialog
   */
  private class PanelAS2Crypt extends JPanel {

    private JPanel panelCryptKeys = null;
    private JPanel panelCryptAlgs = null;
    /**
     * Holds the key and certificate selection; it receives setEncryptEnabled as a callback, and
     * isEncryptCertificateAvailable decides whether encrypt can be enabled for non-PGP protocols.
     */
    private PartnerCertsPanel partnerCertsPanel = null;
    /**
     * Plain strings because they become checkbox captions rather than separate labels.
     */
    private String lblSign = null;
    private String lblEncrypt = null;
    private String lblCompress = null;
    private JLabel lblCipher = null;
    private JLabel lblSignAlgo = null;
    private JLabel lblMicAlg = null;
    private String lblLegacyMdn = null;

    private JCheckBox fldSign = null;
    private JCheckBox fldEncrypt = null;
    private JCheckBox fldCompress = null;
    private JComboBox<String> cmbCipher = null;
    private JTextField fldCipher = null;
    private JComboBox<String> cmbSignAlgo = null;
    private JTextField fldSignAlgo = null;
    private JComboBox<String> cmbMicAlg = null;
    private JTextField fldMicAlg = null;
    private JCheckBox fldLegacyMdn = null;

    public PanelAS2Crypt() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    /**
     * Callback for the certificate panel: disabling also unchecks encrypt, and the algorithm
     * fields are re-derived either way.
     */
    private void setEncryptEnabled(boolean enabled) {
      fldEncrypt.setEnabled(enabled);
      if (!enabled) {
        fldEncrypt.setSelected(false);
      }
      setCryptAlgorithmFieldsEnabled();
    }

    private void createLabels() {
      lblSign = msg.getString("Gui.DetailsPartners.Sign");
      lblEncrypt = msg.getString("Gui.DetailsPartners.Encrypt");
      lblCompress = msg.getString("Gui.DetailsPartners.Compress");
      lblCipher = new JLabel(msg.getString("Gui.DetailsPartners.Cipher"));
      lblSignAlgo = new JLabel(msg.getString("Gui.DetailsPartners.SignAlgo"));
      lblMicAlg = new JLabel(msg.getString("Gui.DetailsPartners.MicAlg"));
      lblLegacyMdn = msg.getString("Gui.DetailsPartners.LegacyMdn");
    }

    private void createFields() {
      fldSign = new YCheckBox(lblSign, editable);
      fldSign.addActionListener(new CryptographyActionListener());
      fldEncrypt = new YCheckBox(lblEncrypt, editable);
      fldEncrypt.addActionListener(new EncryptActionListener());
      fldEncrypt.addActionListener(new CryptographyActionListener());
      fldCompress = new YCheckBox(lblCompress, editable);
      partnerCertsPanel = new PartnerCertsPanel( //
          editable, //
          this::setEncryptEnabled);
      // Read-only forms show the text field beside each combo instead; both are filled from the
      // partner, but only the combo values are copied back.
      cmbCipher = new JComboBox<>(Ciphers.getCiphers());
      fldCipher = new YTextField(18, editable);
      cmbSignAlgo = new JComboBox<>(SigAlgs.getSignatureAlgorithms());
      fldSignAlgo = new YTextField(18, editable);
      cmbMicAlg = new JComboBox<>(DeEnveloper.MICSpec.getDigestAlgorithms());
      fldMicAlg = new YTextField(18, editable);
      fldLegacyMdn = new YCheckBox(lblLegacyMdn, editable);
    }

    private void layoutControls() {
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));

      JPanel checkBoxes = new YSubPanel();
      checkBoxes.add("left", fldSign);
      checkBoxes.add("tab", fldEncrypt);
      checkBoxes.add("tab", fldCompress);
      add("left", checkBoxes); // line 1

      panelCryptKeys = createCryptKeysPanel();
      panelCryptAlgs = createCryptAlgorithmsPanel();
      add("br", panelCryptKeys); // line 2+3
      add("br", panelCryptAlgs);

      add("br", lblMicAlg); // line 4
      if (editable) {
        add("tab", cmbMicAlg);
      } else {
        add("tab", fldMicAlg);
      }

      add("br", fldLegacyMdn); // line 5
      // Legacy MDN is visible only when the server's schema generation, parsed as an integer,
      // exceeds 34; its value is still loaded and copied when hidden.
      fldLegacyMdn.setVisible(Integer.parseInt(GuiMain.getSrvCss().getSchemaGeneration()) > 34);
    }

    private JPanel createCryptKeysPanel() {
      JPanel panel = new JPanel(new RiverLayout());
      panel.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.PanelCrypt.Title.Keys")));
      panel.add("br", partnerCertsPanel.getContainer());
      return panel;
    }

    private JPanel createCryptAlgorithmsPanel() {
      JPanel panel = new JPanel(new RiverLayout());
      panel.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.PanelCrypt.Title.Algs")));
      panel.add("left", lblSignAlgo);
      if (editable) {
        panel.add("tab", cmbSignAlgo);
      } else {
        panel.add("tab", fldSignAlgo);
      }
      panel.add("tab", lblCipher);
      if (editable) {
        panel.add("tab", cmbCipher);
      } else {
        panel.add("tab", fldCipher);
      }
      return panel;
    }

    // Set focus traversal for this panel
    void setFocusTraversalPolicy() {
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      ftp.addComponent(fldSign);
      ftp.addComponent(fldEncrypt);
      ftp.addComponent(fldCompress);
      ftp.addComponent(cmbSignAlgo);
      ftp.addComponent(cmbCipher);
      ftp.addComponent(cmbMicAlg);
      ftp.addComponent(fldLegacyMdn);
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /**
     * Disable elements related to cryptography algorithms depending on sign and encrypt flags
     */
    private void setCryptAlgorithmFieldsEnabled() {

      // Example: encrypt checked but disabled because no encryption certificate exists leaves the
      // cipher widgets off; both conditions must hold.
      boolean enableCipher = fldEncrypt.isEnabled() && fldEncrypt.isSelected();
      lblCipher.setEnabled(enableCipher);
      cmbCipher.setEnabled(enableCipher);
      fldCipher.setEnabled(enableCipher);

      boolean enableSignAlgo = fldSign.isEnabled() && fldSign.isSelected();
      lblSignAlgo.setEnabled(enableSignAlgo);
      cmbSignAlgo.setEnabled(enableSignAlgo);
      fldSignAlgo.setEnabled(enableSignAlgo);
    }

    /**
     * Clear all values of panel
     */
    void setDefaultValues() {
      fldSign.setSelected(false);
      fldEncrypt.setSelected(false);
      // Encrypt starts disabled; the protocol logic or the certificate panel callback enables it
      // later.
      fldEncrypt.setEnabled(false);
      fldCompress.setSelected(false);
      partnerCertsPanel.setDefaultValues();
      cmbCipher.setSelectedItem("");
      fldCipher.setText("");
      cmbSignAlgo.setSelectedItem("");
      fldSignAlgo.setText("");
      // The default digest comes from DeEnveloper.MICSpec and is shown in both the combo and the
      // text field.
      cmbMicAlg.setSelectedItem(DeEnveloper.MICSpec.getDefaultDigestAlgorithm());
      fldMicAlg.setText(DeEnveloper.MICSpec.getDefaultDigestAlgorithm());
      fldLegacyMdn.setSelected(false);
    }

    void setValues(Partner p) {
      fldSign.setSelected(p.getSign() != 0);
      fldEncrypt.setSelected(p.getEncrypt() != 0);
      fldCompress.setSelected(p.getCompress() != 0);
      partnerCertsPanel.setPartnerCerts(p.getPartnerCerts());
      cmbCipher.setSelectedItem(p.getCipher());
      fldCipher.setText(p.getCipher());
      cmbSignAlgo.setSelectedItem(p.getSignAlgo());
      fldSignAlgo.setText(p.getSignAlgo());
      cmbMicAlg.setSelectedItem(p.getMicAlg());
      fldMicAlg.setText(p.getMicAlg());
      fldLegacyMdn.setSelected(p.getLegacyMDN() != 0);
    }

    /**
     * Copy all values of panel to a partner object
     */
    void copyValuesToPartner(Partner p) {
      p.setSign(fldSign.isSelected() ? 1 : 0);
      p.setEncrypt(fldEncrypt.isSelected() ? 1 : 0);
      p.setCompress(fldCompress.isSelected() ? 1 : 0);
      p.setLegacyMDN(fldLegacyMdn.isSelected() ? 1 : 0);
      p.setPartnerCerts(partnerCertsPanel.getPartnerCerts());
      // Algorithms are not saved for SMTP/PGP partners
      boolean smtpPGP = panelGeneral.isSmtpPGP();
      // For PGP the cipher, signature and MIC fields are not copied, so the new Partner keeps
      // whatever it holds for them.
      if (!smtpPGP) {
        p.setCipher((String) cmbCipher.getSelectedItem());
        p.setSignAlgo((String) cmbSignAlgo.getSelectedItem());
        p.setMicAlg((String) cmbMicAlg.getSelectedItem());
      }
    }

    /**
     * Disable some elements depending on Pure HTTP field
     */
    void enableFieldsForPureHttp() {
      // Disables every crypto control; enableFieldsForPureHttp in the outer class re-enables the
      // certificate panel and sign, and setSmtpFieldsEnabled the rest.
      partnerCertsPanel.setEnabled(false);
      fldSign.setEnabled(false);
      fldEncrypt.setEnabled(false);
      fldCompress.setEnabled(false);
      cmbSignAlgo.setEnabled(false);
      cmbCipher.setEnabled(false);
      fldLegacyMdn.setEnabled(false);
    }

    /**
     * Disable some elements depending on SMTP/PGP field
     */
    void enableElementsDependingOnSmtpPGP(boolean smtpPGP) {

      // PGP hides the MIC algorithm and, below, the key and algorithm sub-panels; legacy MDN is
      // disabled for PGP and enabled otherwise, and later S/MIME handling may disable it again.
      lblMicAlg.setVisible(!smtpPGP);
      cmbMicAlg.setVisible(!smtpPGP);
      fldMicAlg.setVisible(!smtpPGP);
      fldLegacyMdn.setEnabled(!smtpPGP);

      if (smtpPGP) {
        // For PGP transmission, encryption is possible without defining keys
        fldEncrypt.setEnabled(true);
        // Compression is only selectable together with encryption
        fldCompress.setEnabled(fldEncrypt.isSelected());
      } else {
        // Keep encryption disabled, if encryption key is
        // unavailable
        fldEncrypt.setEnabled(partnerCertsPanel.isEncryptCertificateAvailable());
        // Losing the encryption certificate also unchecks encrypt, so a stored encrypt flag is
        // dropped on save when no certificate is available.
        if (!fldEncrypt.isEnabled()) {
          fldEncrypt.setSelected(false);
        }
      }
      panelCryptKeys.setVisible(!smtpPGP);
      panelCryptAlgs.setVisible(!smtpPGP);
    }

    /**
     * Disable some elements depending on SMTP field
     */
    void enableElementsDependingOnSmtp(boolean smtp) {
      // Only enables; for SMTP the S/MIME and PGP methods decide on compression and legacy MDN.
      if (!smtp) {
        // For non-SMTP, compression can be selected manually
        fldCompress.setEnabled(true);
        fldLegacyMdn.setEnabled(true);
      }
    }

    /**
     * Disable some elements depending on SMTP/S-MIME field
     */
    void enableElementsDependingOnSmtpSMIME(boolean smtpSMIME) {
      if (smtpSMIME) {
        // For S/MIME, compression and legacy MDN are disabled
        fldCompress.setEnabled(false);
        fldLegacyMdn.setEnabled(false);
      }
    }

    /**
     * The crypto tab border reads AS2 or PGP depending on the protocol.
     */
    void setTitleDependingOnSmtpPGP(boolean smtpPGP) {
      String title = msg.getString("Gui.DetailsPartners.PanelCrypt.Title.AS2");
      if (smtpPGP) {
        title = msg.getString("Gui.DetailsPartners.PanelCrypt.Title.PGP");
      }
      setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Listener for the Encrypt checkbox -> may trigger some activities
     */
    protected class EncryptActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {

        // Keeps compression tied to encryption for PGP, matching enableElementsDependingOnSmtpPGP;
        // unchecking encrypt also unchecks compress.
        if (panelGeneral.isSmtpPGP()) {
          // For PGP, compression is enabled only if Encrypt is selected
          // and cleared otherwise
          fldCompress.setEnabled(fldEncrypt.isSelected());
          if (!fldEncrypt.isSelected()) {
            fldCompress.setSelected(false);
          }
        }
      }
    }

    /**
     * Listener for the Sign or Encrypt checkbox -> disables some elements
     */
    protected class CryptographyActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {

        setCryptAlgorithmFieldsEnabled();
      }
    }
  }


  /*
   * Panel which holds the "AS SSL" data set within the partner dialog
   */
  private class PanelSslConfig extends JPanel {

    private JLabel lblSslCiphers = null;
    private JLabel lblSslProtocols = null;
    private JLabel lblSSL = null;
    private JLabel lblSSLKey = null;
    private JLabel lblSNI = null;
    private JLabel lblSNIName = null;
    /**
     * The left side holds the activated entries and is what gets saved; the right side starts as
     * the shared available list from the server.
     */
    private YDoubleListChooser<String> dlcSslCiphers = null;
    private JTextArea fldSslCiphers = null;
    private YDoubleListChooser<String> dlcSslProtocols = null;
    private JTextField fldSslProtocols = null;
    private JCheckBox fldSSL = null;
    private JComboBox<String> cmbSSLKey = null;
    private JTextField fldSSLKey = null;
    private JCheckBox fldSNI = null;
    private JTextField fldSNIName = null;

    public PanelSslConfig() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    private void createLabels() {
      lblSslCiphers = new JLabel(msg.getString("Gui.DetailsPartners.SslCiphers"));
      lblSslProtocols = new JLabel(msg.getString("Gui.DetailsPartners.SslProtocols"));
      lblSSL = new JLabel(msg.getString("Gui.DetailsPartners.SSL"));
      lblSSLKey = new JLabel(msg.getString("Gui.DetailsPartners.MySSLKey"));
      lblSNI = new JLabel(msg.getString("Gui.DetailsPartners.SNI"));
      lblSNIName = new JLabel(msg.getString("Gui.DetailsPartners.SNI.Name"));
    }

    private void createFields() {
      ModelCerts cmodel = GuiMain.getCtab().getClistModel();
      // Offers private key aliases, with the empty entry at index 0 for no key.
      cmbSSLKey = new JComboBox<>(new ModelCertsCombo(cmodel, true));
      fldSSLKey = new YTextField(18, editable);
      fldSNIName = new YTextField(18, editable);
      String lblSSLActivate = msg.getString("Gui.DetailsPartners.SSL.Activate");
      fldSSL = new YCheckBox(lblSSLActivate, editable);
      if (editable) {
        fldSSL.addActionListener(new SSLActionListener());
      }
      String lblSNIActivate = msg.getString("Gui.DetailsPartners.SNI.Activate");
      fldSNI = new YCheckBox(lblSNIActivate, editable);
      if (editable) {
        fldSNI.addActionListener(new SNIActionListener());
      }
      // Both choosers start with an empty activated list; setValues moves stored entries across.
      dlcSslCiphers = new YDoubleListChooser<String>(new ArrayList<>(), availableSslCiphers, 325, 125);
      dlcSslCiphers.setBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Ciphers"));
      dlcSslCiphers.setLeftBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Ciphers.Activated"));
      dlcSslCiphers.setRightBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Ciphers.Available"));
      fldSslCiphers = new YTextArea(8, 36, editable);
      dlcSslProtocols = new YDoubleListChooser<String>(new ArrayList<>(), availableSslProtocols, 325, 125);
      dlcSslProtocols.setBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Protocols"));
      dlcSslProtocols.setLeftBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Protocols.Activated"));
      dlcSslProtocols.setRightBorderTitle(msg.getString("Gui.DetailsPartners.SSL.Protocols.Available"));
      fldSslProtocols = new YTextField(36, editable);
    }

    private void layoutControls() {
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));

      add("left", lblSSL); // line 1
      add("tab", fldSSL);
      add("tab", lblSSLKey);
      if (editable) {
        add("tab", cmbSSLKey);
      } else {
        add("tab", fldSSLKey);
      }

      add("br", lblSNI); // line 2
      add("tab", fldSNI);
      add("tab", lblSNIName);
      add("tab", fldSNIName);

      // Editable forms get the two-sided choosers, read-only forms plain text views of the stored
      // lists.
      if (editable) {
        add("br", dlcSslProtocols); // line 3
      } else {
        add("br", lblSslProtocols); // line 3
        add("tab", fldSslProtocols);
      }
      if (editable) {
        add("br", dlcSslCiphers); // line 4
      } else {
        add("br", lblSslCiphers); // line 4
        add("tab", new JScrollPane(fldSslCiphers));
      }

    }

    // Set focus traversal for this panel
    private void setFocusTraversalPolicy() {
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      ftp.addComponent(fldSSL);
      ftp.addComponent(cmbSSLKey);
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /**
     * Sets the title of this panel
     */
    protected void setTitle(final String title) {
      setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Disable some dependent elements depending on SSL field
     */
    private void setSSLFieldsEnabled() {
      // Every SSL widget follows the SSL box, in both the editable and the read-only variant.
      lblSslCiphers.setEnabled(fldSSL.isSelected());
      fldSslCiphers.setEnabled(fldSSL.isSelected());
      dlcSslCiphers.setEnabled(fldSSL.isSelected());
      lblSslProtocols.setEnabled(fldSSL.isSelected());
      fldSslProtocols.setEnabled(fldSSL.isSelected());
      dlcSslProtocols.setEnabled(fldSSL.isSelected());
      lblSSLKey.setEnabled(fldSSL.isSelected());
      cmbSSLKey.setEnabled(fldSSL.isSelected());
      fldSSLKey.setEnabled(fldSSL.isSelected());

      // Protocol selection is locked while SSL is active
      panelGeneral.setSmtpEnabled(!fldSSL.isSelected());
    }

    /**
     * Disable some dependent elements depending on SNI field
     */
    private void setSNIFieldsEnabled() {
      // SNI is usable only with SSL on, and the server name only with both SSL and SNI checked.
      lblSNI.setEnabled(fldSSL.isSelected());
      fldSNI.setEnabled(fldSSL.isSelected());
      lblSNIName.setEnabled(fldSSL.isSelected() && fldSNI.isSelected());
      fldSNIName.setEnabled(fldSSL.isSelected() && fldSNI.isSelected());
    }

    void setDefaultValues() {
      fldSslCiphers.setText("");
      dlcSslCiphers.setLeftContent(new ArrayList<>());
      fldSslProtocols.setText("");
      dlcSslProtocols.setLeftContent(new ArrayList<>());
      fldSSL.setSelected(false);
      cmbSSLKey.setSelectedIndex(0); // Default alias is empty
      fldSSLKey.setText(""); // Default is empty
      fldSNI.setSelected(false);
      fldSNIName.setText("");
    }

    void setValues(Partner p) {
      // Example: stored protocols "TLSv1.2,TLSv1.3" show as "TLSv1.2, TLSv1.3" and move both
      // entries to the activated side; a null list leaves the read-only text empty and the chooser
      // untouched.
      fldSslProtocols.setText("");
      if (p.getSslProtocols() != null) {
        // Stored lists are comma separated. Read-only views show protocols as "A, B" and ciphers
        // one per line. REMOVE_FROM_OTHER_SIDE takes the chosen entries out of the
        // available list.
        fldSslProtocols.setText(p.getSslProtocols().replace(",", ", "));
        String[] protocols = p.getSslProtocols().split(",");
        dlcSslProtocols.setLeftContent(Arrays.asList(protocols), YDoubleListChooser.SetMode.REMOVE_FROM_OTHER_SIDE);
      }
      fldSslCiphers.setText("");
      if (p.getSslCiphers() != null) {
        fldSslCiphers.setText(p.getSslCiphers().replace(",", "\n"));
        String[] ciphers = p.getSslCiphers().split(",");
        dlcSslCiphers.setLeftContent(Arrays.asList(ciphers), YDoubleListChooser.SetMode.REMOVE_FROM_OTHER_SIDE);
      }
      fldSSL.setSelected(p.getUsessl() != 0);
      cmbSSLKey.setSelectedItem(p.getMysslkey());
      fldSSLKey.setText(p.getMysslkey());
      fldSNI.setSelected(p.getUsesni() != 0);
      fldSNIName.setText(p.getSniServerName());
    }

    /**
     * Copy all values of panel to a partner object
     */
    void copyValuesToPartner(Partner p) {
      // Joins the activated entries with commas in list order, the format setValues splits; an
      // empty list stores null rather than an empty string. Example: [A, B] becomes "A,B".
      String ciphers = null;
      for (String ci : dlcSslCiphers.getLeftContent()) {
        if (ciphers == null) {
          ciphers = ci;
        } else {
          ciphers += ("," + ci);
        }
      }
      p.setSslCiphers(ciphers);
      String protocols = null;
      for (String pr : dlcSslProtocols.getLeftContent()) {
        if (protocols == null) {
          protocols = pr;
        } else {
          protocols += ("," + pr);
        }
      }
      p.setSslProtocols(protocols);
      p.setUsessl(fldSSL.isSelected() ? 1 : 0);
      // Stores the combo selection; index 0 stores the empty string.
      p.setMysslkey((String) cmbSSLKey.getSelectedItem());
      p.setUsesni(fldSNI.isSelected() ? 1 : 0);
      p.setSniServerName(fldSNIName.getText());
    }

    /**
     * Listener for the SSL checkbox -> disables some elements
     */
    protected class SSLActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
        panelSslConfig.setSSLFieldsEnabled();
        panelSslConfig.setSNIFieldsEnabled();
      }
    }

    /**
     * Listener for the SNI checkbox -> disables some elements
     */
    protected class SNIActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
        panelSslConfig.setSNIFieldsEnabled();
      }
    }
  }


  /*
   * Panel which holds the "AS HTTP" data set within the partner dialog
   */
  private class PanelHttpConfig extends JPanel {

    private JLabel lblHttpUser = null;
    private JLabel lblHttpPwd = null;
    private JCheckBox fldPureHTTP = null;
    private JCheckBox fldFormData = null;
    private JTextField fldHttpUser = null;
    /**
     * The button below is built around this password field, and setHttpPwdEnabled switches both
     * together.
     */
    private YPasswordField fldHttpPwd = null;
    private YEyeButton btnToggleHttpPwdVisibility = null;

    public PanelHttpConfig() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    private void createLabels() {
      lblHttpUser = new JLabel(msg.getString("Gui.DetailsPartners.HttpUser"));
      lblHttpPwd = new JLabel(msg.getString("Gui.DetailsPartners.HttpPwd"));
    }

    private void createFields() {
      String lblPureHTTP = msg.getString("Gui.DetailsPartners.PureHTTP");
      fldPureHTTP = new YCheckBox(lblPureHTTP, editable);
      if (editable) {
        fldPureHTTP.addActionListener(new PureHTTPActionListener());
      }
      String lblFormData = msg.getString("Gui.DetailsPartners.FormData");
      fldFormData = new YCheckBox(lblFormData, editable);
      fldHttpUser = new YTextField(18, editable);
      fldHttpPwd = new YPasswordField(18, editable);
      btnToggleHttpPwdVisibility = new YEyeButton(fldHttpPwd);
    }

    private void layoutControls() {
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));

      add("left", lblHttpUser); // line 1
      add("tab", fldHttpUser);
      add("tab", lblHttpPwd);
      add("tab", fldHttpPwd);
      add("tab", btnToggleHttpPwdVisibility);

      JPanel panel = new YSubPanel();
      panel.add("br", fldPureHTTP); // line 2
      panel.add("tab", fldFormData);
      add("br", panel);
    }

    /**
     * Clear all values of panel
     */
    void setDefaultValues() {
      fldPureHTTP.setSelected(false);
      fldFormData.setSelected(false);
      fldHttpUser.setText("");
      fldHttpPwd.setText("");
    }

    /**
     * Fill panel with values from a partner
     */
    void setValues(Partner p) {
      fldPureHTTP.setSelected(p.getPurehttp() != 0);
      fldFormData.setSelected(p.getFormdata() != 0);
      fldHttpUser.setText(p.getHttpuser());
      fldHttpPwd.setText(p.getHttppasswd());
    }

    /**
     * Copy all values of panel to a partner object
     *
     * @param noMasterConfigured true if the partner has no master definition; only then the http user and password
     *                           are stored with the partner definition
     */
    void copyValuesToPartner(Partner p, boolean noMasterConfigured) {
      p.setPurehttp(fldPureHTTP.isSelected() ? 1 : 0);
      p.setFormdata(fldFormData.isSelected() ? 1 : 0);

      // Under a master the credentials are left to panelGeneral, which copies them from the loaded
      // partner.
      if (noMasterConfigured) {
        p.setHttpuser(fldHttpUser.getText());
        p.setHttppasswd(fldHttpPwd.getText());
      }
    }

    // Set focus traversal for this panel
    private void setFocusTraversalPolicy() {
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      ftp.addComponent(fldHttpUser);
      ftp.addComponent(fldHttpPwd);
      ftp.addComponent(fldPureHTTP);
      ftp.addComponent(fldFormData);
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /**
     * Sets the title of this panel
     */
    protected void setTitle(final String title) {
      setBorder(BorderFactory.createTitledBorder(title));
    }

    boolean isPureHTTP() {
      return fldPureHTTP.isSelected();
    }

    void setHttpUser(String httpUser) {
      fldHttpUser.setText(httpUser);
    }

    void setHttpPwd(String httpPwd) {
      fldHttpPwd.setText(httpPwd);
    }

    void setHttpUserEnabled(boolean enabled) {
      fldHttpUser.setEnabled(enabled);
    }

    void setHttpPwdEnabled(boolean enabled) {
      fldHttpPwd.setEnabled(enabled);
      btnToggleHttpPwdVisibility.setEnabled(enabled);
    }

    /**
     * Enable HTTP elements depending on Pure HTTP field
     */
    void enableFieldsForPureHttp() {
      // "Form data" is only available in pure HTTP mode
      fldFormData.setEnabled(true);
    }
  }


  /*
   * Panel which holds the "Mail" data set within the partner dialog
   */
  private class PanelMailConfig extends JPanel implements ActionListener {

    private JLabel lblOMailSnd = null;
    private JLabel lblOMailRcv = null;
    private JLabel lblOMailMdnTO = null;
    private JLabel lblOMailDryRun = null;
    private JLabel lblReceiptText = null;
    private JLabel lblSmtpServer = null;
    private JTextField fldOMailSnd = null;
    private JTextField fldOMailRcv = null;
    private JTextField fldOMailMdnTO = null;
    private JTextField fldOMailDryRun = null;
    /**
     * The SMTP-only widgets (receipt mode and text, mail server) are created only with an SMTP
     * license and stay null otherwise, which is why every use is guarded by smtpAvailable.
     */
    private JComboBox<String> cmbReceiptMode = null;
    private JTextField fldReceiptMode = null;
    private JTextArea fldReceiptText = null;
    private JComboBox<String> cmbSmtpServer = null;
    private JTextField fldSmtpServer = null;

    public PanelMailConfig() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    private void createLabels() {
      lblOMailSnd = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.AdrSnd"));
      lblOMailRcv = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.AdrRcv"));
      lblOMailMdnTO = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.AdrMdnTO"));
      lblOMailDryRun = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.AdrDryRun"));
      lblReceiptText = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.ReceiptText"));
      lblSmtpServer = new JLabel(msg.getString("Gui.DetailsPartners.PanelMail.SmtpServer"));
    }

    private void createFields() {
      fldOMailSnd = new YTextField(40, editable);
      fldOMailRcv = new YTextField(40, editable);
      fldOMailMdnTO = new YTextField(40, editable);
      fldOMailDryRun = new YTextField(40, editable);
      if (smtpAvailable) {
        String[] receiptModes = {msg.getString("Gui.DetailsPartners.PanelMail.Never"),
            msg.getString("Gui.DetailsPartners.PanelMail.OnRequest"), msg.getString("Gui.DetailsPartners.PanelMail.Always")};
        cmbReceiptMode = new JComboBox<>(receiptModes);
        // The panel itself listens, enabling the receipt text unless the mode is Never (0).
        cmbReceiptMode.addActionListener(this);
        fldReceiptMode = new YTextField(20, editable);
        fldReceiptText = new YTextArea(5, 20, editable);
        ModelMailSrv mmodel = GuiMain.getMtab().getMlistModel();
        cmbSmtpServer = new JComboBox<>(new ModelSmtpServersCombo(mmodel));
        fldSmtpServer = new YTextField(18, editable);
      }
    }

    private void layoutControls() {
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));

      JPanel panelOMail = new JPanel(new RiverLayout());
      panelOMail.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.PanelMail.OMail.Title")));
      panelOMail.add("left", lblOMailSnd);
      panelOMail.add("br", fldOMailSnd);
      panelOMail.add("br", lblOMailRcv);
      panelOMail.add("br", fldOMailRcv);
      panelOMail.add("br", lblOMailMdnTO);
      panelOMail.add("br", fldOMailMdnTO);
      panelOMail.add("br", lblOMailDryRun);
      panelOMail.add("br", fldOMailDryRun);
      add("left", panelOMail);

      if (smtpAvailable) {

        JPanel panelReceipt = new JPanel(new RiverLayout());
        panelReceipt.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.PanelMail.Receipt.Title")));
        // Read-only forms show text fields in place of the receipt mode and mail server combos.
        panelReceipt.add("left", editable ? cmbReceiptMode : fldReceiptMode);
        panelReceipt.add("br", lblReceiptText);
        panelReceipt.add("br hfill", new JScrollPane(fldReceiptText));

        JPanel panelSmtpServer = new JPanel(new RiverLayout());
        panelSmtpServer.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.PanelMail.SmtpServer.Title")));
        panelSmtpServer.add("left", lblSmtpServer);
        panelSmtpServer.add("tab", editable ? cmbSmtpServer : fldSmtpServer);

        JPanel panelSmtp = new YSubPanel();
        panelSmtp.add("left hfill", panelReceipt);
        panelSmtp.add("br hfill", panelSmtpServer);

        add("tab hfill", panelSmtp);

      }

    }

    /**
     * Clear all values of panel
     */
    void setDefaultValues() {

      fldOMailSnd.setText("");
      fldOMailRcv.setText("");
      fldOMailMdnTO.setText("");
      fldOMailDryRun.setText("");
      if (smtpAvailable) {
        // The default receipt mode is On request (1); setting it fires the panel's listener, which
        // enables the receipt text.
        cmbReceiptMode.setSelectedIndex(1);
        fldReceiptMode.setText((String) cmbReceiptMode.getSelectedItem());
        fldReceiptText.setText("");
        cmbSmtpServer.setSelectedItem("");
        fldSmtpServer.setText("");
      }
    }

    /**
     * Fill panel with values from a partner
     */
    void setValues(Partner p) {
      fldOMailSnd.setText(p.getEmailOSnd());
      fldOMailRcv.setText(p.getEmailORcv());
      fldOMailMdnTO.setText(p.getEmailOMdnTO());
      fldOMailDryRun.setText(p.getEmailDryRun());
      if (smtpAvailable) {
        // The stored receipt mode is used as index: 0 Never, 1 On request, 2 Always.
        cmbReceiptMode.setSelectedIndex(p.getReceiptMode());
        fldReceiptMode.setText((String) cmbReceiptMode.getSelectedItem());
        fldReceiptText.setText(p.getReceiptText());
        cmbSmtpServer.setSelectedItem(p.getMailsrv());
        fldSmtpServer.setText(p.getMailsrv());
      }
    }

    /**
     * Copy all values of panel to a partner object
     */
    void copyValuesToPartner(Partner p) {

      p.setEmailOSnd(fldOMailSnd.getText());
      p.setEmailORcv(fldOMailRcv.getText());
      p.setEmailOMdnTO(fldOMailMdnTO.getText());
      p.setEmailDryRun(fldOMailDryRun.getText());
      // Without an SMTP license the receipt and mail server fields are not copied.
      if (smtpAvailable) {
        p.setReceiptMode(cmbReceiptMode.getSelectedIndex());
        p.setReceiptText(fldReceiptText.getText());
        p.setMailsrv((String) cmbSmtpServer.getSelectedItem());
      }
    }

    // Set focus traversal for this panel
    private void setFocusTraversalPolicy() {
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      ftp.addComponent(fldOMailSnd);
      ftp.addComponent(fldOMailRcv);
      ftp.addComponent(fldOMailMdnTO);
      ftp.addComponent(fldOMailDryRun);
      if (smtpAvailable) {
        ftp.addComponent(cmbReceiptMode);
        ftp.addComponent(fldReceiptText);
        ftp.addComponent(cmbSmtpServer);
      }
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /**
     * Sets the title of this panel
     */
    protected void setTitle(final String title) {
      setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Performs a check for mandatory operator mails (depending on policy of 'mandatory' gui settings
     */
    boolean verifyIfOperatorMailMandatory(final JDialog parent) {
      // Test outbound sending address field
      if (fldOMailSnd.getText().equals("")) {
        // Fields are checked in the order sender, receiver, MDN timeout, dry run, and the first
        // empty one is reported and focused; only the empty string fails, and the content is not
        // parsed as an address.
        new YMessageBoxError(parent, msg.getString("Gui.DetailsPartners.PanelMail.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelMail.Policy.OMailMandatory"));
        fldOMailSnd.requestFocus();
        return false;
      }
      // Test outbound receiving address field
      if (fldOMailRcv.getText().equals("")) {
        new YMessageBoxError(parent, msg.getString("Gui.DetailsPartners.PanelMail.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelMail.Policy.OMailMandatory"));
        fldOMailRcv.requestFocus();
        return false;
      }
      // Test outbound MDN timeout address field
      if (fldOMailMdnTO.getText().equals("")) {
        new YMessageBoxError(parent, msg.getString("Gui.DetailsPartners.PanelMail.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelMail.Policy.OMailMandatory"));
        fldOMailMdnTO.requestFocus();
        return false;
      }
      // Test outbound DryRun receiving address field
      if (fldOMailDryRun.getText().equals("")) {
        new YMessageBoxError(parent, msg.getString("Gui.DetailsPartners.PanelMail.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelMail.Policy.OMailMandatory"));
        fldOMailDryRun.requestFocus();
        return false;
      }
      return true;
    }

    /**
     * Listener for the receipt mode field -> May trigger some activities
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      boolean enabled = cmbReceiptMode.getSelectedIndex() != 0;
      lblReceiptText.setEnabled(enabled);
      fldReceiptText.setEnabled(enabled);
    }

    /**
     * Model class for SMTP server definitions. Holds the list of valid server aliases
     */
    protected class ModelSmtpServersCombo extends AbstractListModel<String> implements ComboBoxModel<String> {

      private final ArrayList<String> serverIds;
      private Object selectedItem;

      public ModelSmtpServersCombo(ModelMailSrv mailSrvModel) {
        // IDs come from the mail server model for argument 1, with an empty entry inserted at
        // index 0 for no server.
        serverIds = mailSrvModel.getMailSrvIds(1);
        // Add empty entry to list
        serverIds.add(0, "");
      }

      @Override
      public int getSize() {
        return serverIds.size();
      }

      @Override
      public void setSelectedItem(Object o) {
        this.selectedItem = o;
      }

      @Override
      public Object getSelectedItem() {
        return selectedItem;
      }

      @Override
      public String getElementAt(int index) {
        return serverIds.get(index);
      }
    }
  }

  /*
   * Panel which holds the "Interfaces" data set within the partner dialog
   */
  private class PanelInterfaces extends JPanel {

    private JLabel lblCustNo = null;
    private JCheckBox fldCmdOnRecv = null;
    private JCheckBox fldForceSingleFile = null;
    private JTextField fldCustNo = null;

    public PanelInterfaces() {
      createLabels();
      createFields();
      layoutControls();
      if (editable) {
        setFocusTraversalPolicy();
      }
    }

    private void createLabels() {
      lblCustNo = new JLabel(msg.getString("Gui.DetailsPartners.CustNo"));
    }

    private void createFields() {
      String lblCmdOnRecv = msg.getString("Gui.DetailsPartners.CmdOnRecv");
      fldCmdOnRecv = new YCheckBox(lblCmdOnRecv, editable);
      // A locked policy disables the box in every form; its default state comes from the policy in
      // setDefaultValues.
      fldCmdOnRecv.setEnabled(!guiPolicyCommandOnReceiveLocked);
      String lblForceSingleFile = msg.getString("Gui.DetailsPartners.ForceSingleFile");
      fldForceSingleFile = new YCheckBox(lblForceSingleFile, editable);
      fldCustNo = new YTextField(18, editable);
    }

    private void layoutControls() {
      setLayout(new RiverLayout());
      setBorder(BorderFactory.createTitledBorder(""));
      // The command-on-receive box is laid out only when the server has that feature active,
      // though it is always created, loaded and copied.
      if (commandOnReceiveActive) {
        add("br", fldCmdOnRecv); // line 1
      }
      add("br", fldForceSingleFile);          // line 2
      add("br", lblCustNo);                   // line 3
      add("tab", fldCustNo);
    }

    // Set focus traversal for this panel
    private void setFocusTraversalPolicy() {
      MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
      if (commandOnReceiveActive) {
        ftp.addComponent(fldCmdOnRecv);
      }
      ftp.addComponent(fldForceSingleFile);
      ftp.addComponent(fldCustNo);
      ftp.finish();
      setFocusTraversalPolicy(ftp);
      setFocusCycleRoot(true);
      addAncestorListener(new MyAncestorListener(this));
    }

    /**
     * Sets the title of this panel
     */
    protected void setTitle(final String title) {
      setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Enables/disables the "force single file" field
     */
    void setForceSingleFileEnabled(boolean enabled) {
      fldForceSingleFile.setEnabled(enabled);
    }

    void setForceSingleFile(boolean selected) {
      fldForceSingleFile.setSelected(selected);
    }

    /**
     * Clear all values of panel
     */
    void setDefaultValues() {
      // New partners start with the policy's default; stored partners load their own flag in
      // setValues.
      fldCmdOnRecv.setSelected(guiPolicyCommandOnReceiveChecked);
      fldForceSingleFile.setSelected(true); // Default is enabled
      fldCustNo.setText("");
    }

    /**
     * Fill panel with values from a partner
     */
    void setValues(Partner p) {
      fldCmdOnRecv.setSelected(p.getCmdOnRecv() != 0);
      fldForceSingleFile.setSelected(p.getForceSingleFile() != 0);
      // Remembered so verifyCustomerNumber can detect a change; for a stored partner without a
      // number it is null and the field shows empty.
      previousCustNo = p.getCustNo();
      fldCustNo.setText(previousCustNo);
    }

    /**
     * Copy all values of panel to a partner object
     */
    void copyValuesToPartner(Partner p) {
      p.setCmdOnRecv(fldCmdOnRecv.isSelected() ? 1 : 0);
      p.setForceSingleFile(fldForceSingleFile.isSelected() ? 1 : 0);
      p.setCustNo(fldCustNo.getText());
    }

    /**
     * Performs a check for mandatory customer numbers (depending on policy of 'mandatory' gui settings
     */
    private boolean verifyCustomerNumber(final JDialog parent, final String pid) {

      // Test, whether a customer number field must be set (depending on policy 'customer number mandatory')
      if (fldCustNo.getText().equals("")) {
        // An empty number asks the user; only the force button lets verification continue, the
        // default button returns focus to the field.
        String okButton = msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.OKButton");
        String forceButton = msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.ForceButton");
        String[] opts = {okButton, forceButton};
        YMessageBoxFlexible askForce = new YMessageBoxFlexible(parent, msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory"), JOptionPane.INFORMATION_MESSAGE, opts, okButton);
        if (!askForce.getValue().equals(forceButton)) {
          fldCustNo.requestFocus();
          return false;
        }
      }

      // If a customer number has been defined previously, warn to user, if it is changed
      if (previousCustNo != null && !fldCustNo.getText().equals(previousCustNo)) {
        // Example: a stored 100 cleared to empty asks twice, first for the missing number, then
        // for the change; forcing both sends the operator mail and returns true.
        String okButton = msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.OKButton");
        String forceButton = msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.ForceButton");
        String[] opts = {okButton, forceButton};
        YMessageBoxFlexible askForce = new YMessageBoxFlexible(parent, msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.Error"),
            msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.CustNoDontChange"), JOptionPane.INFORMATION_MESSAGE, opts, okButton);
        if (!askForce.getValue().equals(forceButton)) {
          fldCustNo.requestFocus();
          return false;
        }
        // Send warning mail to administrators, because customer number has been changed
        try {
          // The mail is sent during verification, before any save; no check follows this one in
          // verifyDialog.
          ModelAdmin ma = GuiMain.getAtab().getAdminModel();
          ma.sendOperatorMail("Customer number for profile '" + pid + "' was changed by '" + PropertyReader.getEas2GuiClientName()
              + "'. Previous value: " + previousCustNo + ", new value: " + fldCustNo.getText() + ". Please check, whether this change has unwanted" + " " + "effects on production!");
        } catch (IOException ioE) {
          // Failure to send the warning mail is ignored
        }
      } // if

      return true;
    }
  }
}
