package de.ei.eas2.gui.admin;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.y.YMessageBoxError;
import se.datadosen.component.RiverLayout;

/**
 * The admin tab: a message to the server's operator.
 */
public class AdminTab {

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private final ModelAdmin adminModel = new ModelAdmin();

	public ModelAdmin getAdminModel() {
		return adminModel;
	}

	public JComponent createPanel() {
		final JPanel panel = new JPanel(new RiverLayout());
		final JTextField fldText = new JTextField(60);
		final JButton btnSend = new JButton(msg.getString("Gui.AdminTab.Send"));
		btnSend.addActionListener(e -> {
			try {
				adminModel.sendOperatorMail(fldText.getText());
				JOptionPane.showMessageDialog(panel, msg.getString("Gui.AdminTab.Sent"));
			} catch (IOException ex) {
				new YMessageBoxError(panel, msg.getString("Gui.Details.Error"), ex.getMessage());
			}
		});
		panel.add("left", new JLabel(msg.getString("Gui.AdminTab.OperatorMail")));
		panel.add("tab hfill", fldText);
		panel.add("br", btnSend);
		return panel;
	}
}
