/*
 * Builds a titled Swing panel for one server's host, port, password and description, and copies
 * values between that panel and an EAS2Srv object. The no-argument constructor makes read-only
 * fields and shows the description row. The constructor taking a server makes editable fields and
 * leaves the description off the panel, though that field is still filled and read. Callers take
 * the panel from getContainer, fill it with setValues, and run verifyDialog before getValues,
 * whose port parsing is unguarded.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YPasswordField;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DetailEAS2Srv {

    /**
     * Static, so all instances share one title; each initDetails reloads it from the message
     * bundle.
     */
    static String borderTitle = "";

    private JPanel panelServerDetails = null;


    protected JTextField fldHost = null;

    protected JTextField fldPort = null;

    protected JPasswordField fldPasswd = null;


    protected JTextArea fldDescr = null;

    protected JLabel lblHost = null;

    protected JLabel lblPort = null;

    protected JLabel lblPasswd = null;

    protected JLabel lblDescr = null;

    /**
     * Server passed at construction and shown once initDetails has built the fields; null for the
     * no-argument form.
     */
    private EAS2Srv sIn = null;

    /**
     * Built once per class from the configured language; supplies every label and error text.
     */
    protected static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    public DetailEAS2Srv() {
        sIn = null;
        initDetails(false);
    }

    public DetailEAS2Srv(EAS2Srv s) {
        sIn = s;
        initDetails(true);
    }

    private void initDetails(boolean editable) {
        // set all labels
        borderTitle = msg.getString("Gui.DetailsEAS2Srv.Title");
        lblHost = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Host"));
        lblPort = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Port"));
        lblPasswd = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Passwd"));
        lblDescr = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Descr"));

        // set all fields
        fldHost = new YTextField(12 , editable);
        fldPort = new YTextField(12 , editable);

        fldPasswd = new YPasswordField(12, editable);


        fldDescr = new YTextArea(2, 50, editable);
        JScrollPane spDescr = new JScrollPane(fldDescr);

        // arrange them on layout
        panelServerDetails = new JPanel( new RiverLayout() );
        panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle));
        // RiverLayout constraints: "br" starts a new line and "tab" moves to the next tab stop, so
        // host, port and password share one row.
        panelServerDetails.add("br"  , lblHost);
        panelServerDetails.add("tab" , fldHost);
        panelServerDetails.add("tab" , lblPort);
        panelServerDetails.add("tab" , fldPort);
        panelServerDetails.add("tab" , lblPasswd);
        panelServerDetails.add("tab" , fldPasswd);

        // Only the read-only form shows the description row; the editable form still creates and
        // fills fldDescr but never adds spDescr.
        if(!editable) {
            panelServerDetails.add("br"  , lblDescr);
            panelServerDetails.add("tab" , spDescr);
        }

        // Runs last because setValues touches every field and the border, which must all exist by
        // now.
        setValues(sIn);
    }

    public Container getContainer() {
        return this.panelServerDetails;
    }

    public void setValues(EAS2Srv s) {
        if(s == null) {
            panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle));
            fldHost.setText("");
            fldPort.setText("");
            fldPasswd.setText("");
            fldDescr.setText("");
        } else {
            // The title gets the server address appended, for example "[host1:8080]".
            panelServerDetails.setBorder( BorderFactory.createTitledBorder(borderTitle + " ["+s.getHost() + ":" + s.getPort() + "]" ));
            fldHost.setText(s.getHost());
            // A port of zero or less shows as an empty field, and getValues turns an empty field
            // back into 0.
            if(s.getPort() > 0)
                fldPort.setText( String.valueOf(s.getPort()) );
            else
                fldPort.setText("");

            fldPasswd.setText(s.getPasswd());
            fldDescr.setText(s.getDescr());
        }
    }

    public EAS2Srv getValues() {
        EAS2Srv s = new EAS2Srv();

        s.setHost(fldHost.getText());

        // An empty field maps to port 0; any other text must parse as an int, which verifyDialog
        // checks beforehand.
        if(fldPort.getText().trim().length()>0)
            s.setPort( Integer.parseInt(fldPort.getText()) );
        else
            s.setPort( 0 );

        s.setPasswd(fldPasswd.getText());

        s.setDescr(fldDescr.getText());

        return s;
    }

    /**
     * Checks host, port and password in that order and stops at the first failure, showing an
     * error box, moving focus to the bad field and returning false.
     */
    public boolean verifyDialog() {

        // Host should not be zero length
        if(fldHost.getText().trim().length()==0) {
            new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsEAS2Srv.ErrorEmptyField") );
            fldHost.requestFocus();
            return false;
        }

        // Port should be numeric or zero length
        if(fldPort.getText().trim().length()>0) {
            try {
                int num = Integer.parseInt(fldPort.getText());

                // A negative number takes the same error path as non-numeric text: "-1" and "abc"
                // both show ErrorPortNo, while "0" passes.
                if(num<0) throw new NumberFormatException();

            } catch(NumberFormatException e) {
                new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsEAS2Srv.ErrorPortNo") );
                fldPort.requestFocus();
                return false;
            }
        }

        // A whitespace-only password counts as empty and reuses the empty-field message.
        if(fldPasswd.getText().trim().length()==0) {
            new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsEAS2Srv.ErrorEmptyField") );
            fldPasswd.requestFocus();
            return false;
        }

        return true;
    }

}
