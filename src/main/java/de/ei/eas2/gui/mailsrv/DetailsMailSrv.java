/*
 * Builds a titled Swing panel for one mail server (id, protocols, SSL method, host, port,
 * credentials, retrieve count, description) and converts between it and a MailSrv. The constructor
 * picks the mode: no argument gives a read-only view, a server gives editing of it, and null gives
 * a new server whose id field is shown and checked for uniqueness. setValues fills fields and
 * records the version, getValues builds a fresh MailSrv and copies that version back, and
 * verifyDialog should pass before getValues parses numbers.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.common.DialogAuditLog;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YEyeButton;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YPasswordField;
import de.ei.eas2.gui.y.YShowAuditLogButton;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DetailsMailSrv {

    /**
     * Static, so all instances share one title; each initDetails reloads it.
     */
    static String borderTitle = "";

    private JPanel panelServerDetails = null;


    /**
     * Shown only when creating a server, but setValues still fills it in other modes, so
     * verifyDialog and getValues see the stored id.
     */
    protected YTextField fldSID = null;

    protected JTextField fldHost = null;

    protected JTextField fldPort = null;

    protected JTextField fldUser = null;

    protected YPasswordField fldPasswd = null;
    protected YEyeButton btnTogglePasswdVisibility = null;

    protected JTextField fldRetrieve = null;


    protected JTextArea fldDescr = null;


    protected JCheckBox fldSmtp = null;

    protected JCheckBox fldPop3 = null;

    protected JCheckBox fldSsl = null;

    protected JComboBox<String> cmbMethod = null;
    /**
     * Read-only counterpart of cmbMethod, showing the selected method name as text.
     */
    protected JTextField fldMethod = null;


    protected JLabel lblSID = null;

    protected JLabel lblHost = null;

    protected JLabel lblPort = null;

    protected JLabel lblUser = null;

    protected JLabel lblPasswd = null;

    protected JLabel lblRetrieve1 = null;

    protected JLabel lblRetrieve2 = null;

    protected JLabel lblDescr = null;

    /**
     * Version of the server last shown; getValues writes it into the result by reflection.
     */
    protected Long version = null;
    /**
     * Enabled only while a stored server is shown, since its log is looked up by id.
     */
    protected JButton btnShowAuditLog = null;

    /**
     * Non-null means an existing server is edited; null with editable fields means a new one is
     * created.
     */
    private MailSrv sIn = null;

    protected static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    public DetailsMailSrv() {
        sIn = null;
        initDetails(false);
    }

    public DetailsMailSrv(MailSrv s) {
        sIn = s;
        initDetails(true);
    }

    private void initDetails(boolean editable) {
        // set all labels
        borderTitle   = msg.getString("Gui.DetailsMailSrv.Title");
        lblSID    = new JLabel (msg.getString("Gui.DetailsMailSrv.SID"));
        lblHost    = new JLabel(msg.getString("Gui.DetailsMailSrv.Host"));
        lblPort    = new JLabel(msg.getString("Gui.DetailsMailSrv.Port"));
        lblUser    = new JLabel(msg.getString("Gui.DetailsMailSrv.User"));
        lblPasswd = new JLabel(msg.getString("Gui.DetailsMailSrv.Passwd"));
        lblRetrieve1 = new JLabel(msg.getString("Gui.DetailsMailSrv.Retrieve1"));
        lblRetrieve2 = new JLabel(msg.getString("Gui.DetailsMailSrv.Retrieve2"));
        lblDescr  = new JLabel(msg.getString("Gui.DetailsMailSrv.Descr"));
        btnShowAuditLog = new YShowAuditLogButton();
        btnShowAuditLog.addActionListener( new ShowAuditLogActionListener() );
        btnShowAuditLog.setEnabled(false);

        // set all fields
        fldSID = new YTextField(18, editable);
        // Only in new-server mode does the id field get a checker from the server list model; in
        // other modes the id field is not on the panel at all.
        if( editable && sIn==null ) {
            // add the validity checker to the mail server ID field
            ModelMailSrv smodel = GuiMain.getMtab().getMlistModel();
            fldSID.registerValidityChecker(smodel);
        }


        fldHost = new YTextField(18, editable);
        fldPort = new YTextField(18, editable);

        fldUser = new YTextField(18, editable);

        fldPasswd = new YPasswordField(18, editable);
        btnTogglePasswdVisibility = new YEyeButton(fldPasswd);
        fldRetrieve = new YTextField(18, editable);


        fldDescr = new YTextArea(3, 18, editable);

        String lblSmtp = msg.getString("Gui.DetailsMailSrv.SMTP");
        fldSmtp = new YCheckBox(lblSmtp, editable);
        String lblPop3 = msg.getString("Gui.DetailsMailSrv.POP3");
        fldPop3 = new YCheckBox(lblPop3, editable);
        // POP3 and SSL share a listener class that reruns enableFields; SMTP gets none because no
        // field depends on it.
        fldPop3.addActionListener( new CheckBoxActionListener() );
        String lblSsl = msg.getString("Gui.DetailsMailSrv.Ssl");
        fldSsl = new YCheckBox(lblSsl, editable);
        fldSsl.addActionListener( new CheckBoxActionListener() );
        // The index, not the text, is stored as the method (getSelectedIndex/setSelectedIndex), so
        // 0 means STARTTLS and 1 SSL; reordering entries changes the meaning of stored values.
        String[] methods = {"STARTTLS" , "SSL"}; // extend here when new methods available
        cmbMethod = new JComboBox<String>(methods);
        fldMethod = new YTextField(18, editable);

        // arrange them on layout
        panelServerDetails = new JPanel( new RiverLayout() );
        panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle));
        if( editable && sIn==null ) {
            panelServerDetails.add("left" , lblSID);
            panelServerDetails.add("tab" , fldSID);
        }
        else {
            // Two empty labels take the id's label and field slots, so the checkboxes start from
            // the same tab stops in every mode.
            panelServerDetails.add("left" , new JLabel(""));
            panelServerDetails.add("tab" , new JLabel(""));
        }

        panelServerDetails.add("tab" , fldSmtp);
        panelServerDetails.add("tab" , fldPop3);
        panelServerDetails.add("tab" , fldSsl);
        // Editable mode offers the combo; read-only mode shows the name mirrored into fldMethod.
        if(editable)
            panelServerDetails.add("tab" , cmbMethod);
        else
            panelServerDetails.add("tab" , fldMethod);


        panelServerDetails.add("br"   , lblHost);
        panelServerDetails.add("tab"  , fldHost);
        panelServerDetails.add("tab"  , lblPort);
        panelServerDetails.add("tab"  , fldPort);

        panelServerDetails.add("br"   , lblUser);
        panelServerDetails.add("tab"  , fldUser);
        panelServerDetails.add("tab"  , lblPasswd);
        panelServerDetails.add("tab"  , fldPasswd);
        panelServerDetails.add("tab"  , btnTogglePasswdVisibility);

        panelServerDetails.add("br"   , lblRetrieve1);
        panelServerDetails.add("tab"  , fldRetrieve);
        panelServerDetails.add("tab hfill", lblRetrieve2);

        // Sub-panel stacks the description label above the audit-log button in the label column.
        JPanel labelAndButtonPanel = new YSubPanel();
        labelAndButtonPanel.add("left"  , lblDescr);
        labelAndButtonPanel.add("br center" , btnShowAuditLog);
        panelServerDetails.add("br"   , labelAndButtonPanel);
        panelServerDetails.add("tab hfill", new JScrollPane(fldDescr));

        setValues(sIn);
    }

    public Container getContainer() {
        return this.panelServerDetails;
    }

    public void setValues(MailSrv s) {
        if(s == null) {
            panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle));
            fldSID.setText("");
            fldHost.setText("");
            fldPort.setText("");
            fldUser.setText("");
            fldPasswd.setText("");
            // A new server starts as SMTP only, with retrieve 30, SSL off and the first method.
            fldRetrieve.setText("30");
            fldDescr.setText("");
            fldSmtp.setSelected(true);
            fldPop3.setSelected(false);
            fldSsl.setSelected(false);

            cmbMethod.setSelectedIndex(0);
            fldMethod.setText((String)cmbMethod.getSelectedItem());

            // setSelected fires no ActionEvent, so the checkbox listeners do not run and dependent
            // fields must be enabled explicitly.
            enableFields();
            btnShowAuditLog.setEnabled(false);
        } else {
            this.version = s.getVersion();
            panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle + " ["+s.getSid()+"]" ));
            fldSID.setText(s.getSid());
            fldHost.setText(s.getHost());
            if(s.getPort()> 0)
                fldPort.setText( String.valueOf(s.getPort()) );
            else
                fldPort.setText("");
            fldUser.setText(s.getUser());
            fldPasswd.setText(s.getPasswd());
            fldDescr.setText(s.getDescr());
            // Type is a bit mask: 0x01 is SMTP and 0x02 is POP3, so type 3 checks both and type 2
            // only POP3.
            fldSmtp.setSelected( (s.getType() & 0x01) == 1);
            fldPop3.setSelected( (s.getType() & 0x02) == 2);
            // Any non-zero ssl value checks the box; getValues writes back 1 or 0.
            fldSsl.setSelected(s.getSsl()!=0);

            // A stored method outside -1..1 makes setSelectedIndex throw IllegalArgumentException.
            cmbMethod.setSelectedIndex(s.getMethod());
            fldMethod.setText((String)cmbMethod.getSelectedItem());

            fldRetrieve.setText(String.valueOf(s.getRetrieve()));

            enableFields();
            btnShowAuditLog.setEnabled(true);
        }
    }


    protected void enableFields() {
        // Retrieve field and both its labels follow POP3, and the method selectors follow SSL,
        // whether or not the fields are editable.
        fldRetrieve.setEnabled( fldPop3.isSelected() );
        lblRetrieve1.setEnabled( fldPop3.isSelected() );
        lblRetrieve2.setEnabled( fldPop3.isSelected() );

        cmbMethod.setEnabled( fldSsl.isSelected() );
        fldMethod.setEnabled( fldSsl.isSelected() );
    }


    public MailSrv getValues() {
        MailSrv s = new MailSrv();

        // The id is trimmed, matching the trimmed value verifyDialog checked; other texts are
        // stored as typed.
        s.setSid(fldSID.getText().trim());
        s.setHost(fldHost.getText());

        if(fldPort.getText().trim().length()>0)
            s.setPort( Integer.parseInt(fldPort.getText()) );
        else
            s.setPort( 0 );

        s.setUser(fldUser.getText());
        s.setPasswd(fldPasswd.getText());
        s.setDescr(fldDescr.getText());

        int smtp = (fldSmtp.isSelected()?1:0);
        int pop3 = (fldPop3.isSelected()?2:0);
        // Example: both boxes checked gives 1 + 2 = 3, the same bit mask setValues decodes.
        s.setType(smtp+pop3);

        s.setSsl( (fldSsl.isSelected()?1:0) );

        // The combo index is stored even with SSL off, so the chosen method survives switching SSL
        // off and on.
        s.setMethod(cmbMethod.getSelectedIndex());


        // Without POP3 the retrieve field is overwritten with "0" on screen and stored as 0; with
        // POP3 its text must parse, as verifyDialog ensures.
        if(!fldPop3.isSelected() )
            fldRetrieve.setText("0");
        s.setRetrieve( Integer.parseInt(fldRetrieve.getText()) );

        // Carries the version from the last setValues into the new object; for a new server it
        // stays null.
        ReflectionUtil.setRequiredFieldValue(s, VersionAware.VERSION_FIELD_FILTER, version);

        return s;
    }


    public boolean verifyDialog() {
        // ID should not be empty or "null"
        String sid = fldSID.getText().trim();
        // Checks run as id, uniqueness, host, port, then POP3-only credentials and retrieve; the
        // first failure shows its message, focuses the field and returns false.
        if( sid.equals("")) {
            new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorEmptyField") );
            fldSID.requestFocus();
            return false;
        }
        else if( sid.equalsIgnoreCase("null") ) {
            // The id "null" in any letter case, such as "NULL", gets its own message.
            new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorNullValue") );
            fldSID.requestFocus();
            return false;
        }

        if(sIn==null) { // only check it if it is added for a new mail server
            // ID should be unique
            ModelMailSrv smodel = GuiMain.getMtab().getMlistModel();
            // The lookup uses the trimmed id, the same form getValues stores.
            if(smodel.exists( sid )) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorDuplicateID") );
                fldSID.requestFocus();
                return false;
            }
        }

        // Host should not be zero length
        if(fldHost.getText().trim().length()==0) {
            new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorEmptyField") );
            fldHost.requestFocus();
            return false;
        }

        // Port should be numeric or zero length
        if(fldPort.getText().trim().length()>0) {
            try {
                int num = Integer.parseInt(fldPort.getText());

                // A negative port takes the non-numeric error path; "0" passes and getValues
                // stores it as 0.
                if(num<0) throw new NumberFormatException();

            } catch(NumberFormatException e) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorPortNo") );
                fldPort.requestFocus();
                return false;
            }
        }

        // User, password and retrieve are required only with POP3; an SMTP-only server may leave
        // them empty.
        if(fldPop3.isSelected()) {
            if(fldUser.getText().trim().length()==0) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorUser") );
                fldUser.requestFocus();
                return false;
            }

            if(fldPasswd.getText().trim().length()==0) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorPasswd") );
                fldPasswd.requestFocus();
                return false;
            }

            try {
                int retrieve = Integer.parseInt(fldRetrieve.getText());

                // Zero passes; negative or non-numeric retrieve text fails with ErrorRetrieve.
                if(retrieve<0) throw new NumberFormatException();

            } catch(NumberFormatException e) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorRetrieve") );
                fldRetrieve.requestFocus();
                return false;
            }
        }

        return true;
    }

    protected class CheckBoxActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs on each POP3 or SSL click so the dependent fields track the boxes.
            enableFields();
        }
    }

    protected class ShowAuditLogActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The lookup uses the id currently in the field, which for a shown server is the id
            // set by setValues.
            ModelMailSrv mmodel = GuiMain.getMtab().getMlistModel();
            try {
                // Looks up the log by the ID in the field; an IOException is printed and shown in
                // an error box instead of the log.
                String auditLog = mmodel.getAuditLogForMailSrv(fldSID.getText() );
                new DialogAuditLog(auditLog);
            } catch(IOException e1) {
                e1.printStackTrace();
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), e1.toString());
            }

        }
    }

}
