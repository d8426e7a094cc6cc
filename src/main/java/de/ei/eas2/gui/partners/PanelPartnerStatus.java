/*
 * Builds a titled panel of read-only labels for a partner's connection statistics, laid out as
 * rows under an outgoing and an incoming column, then a user agent row and an incident row. The
 * constructor places every label once and clears them through setValues(null). Later setValues
 * calls only change label texts, with "-" for a missing time or text.
 */
package de.ei.eas2.gui.partners;

import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.PartnerStatus;
import se.datadosen.component.RiverLayout;

/**
 * The connection statistics of a partner: first and last connection, last transfer, last address
 * and the counters, outgoing and incoming side by side, and an open incident.
 */
class PanelPartnerStatus extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private final JLabel firstOut = new JLabel();
	private final JLabel firstIn = new JLabel();
	private final JLabel lastOut = new JLabel();
	private final JLabel lastIn = new JLabel();
	private final JLabel lastSent = new JLabel();
	private final JLabel lastReceived = new JLabel();
	private final JLabel ipOut = new JLabel();
	private final JLabel ipIn = new JLabel();
	private final JLabel countOut = new JLabel();
	private final JLabel countIn = new JLabel();
	private final JLabel userAgent = new JLabel();
	private final JLabel incident = new JLabel();

	PanelPartnerStatus() {
		// In RiverLayout, "br" starts a new row and "tab" moves to the next tab stop, so each
		// row's labels line up in columns.
		super(new RiverLayout());
		setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.PanelPartnerStatus.Title")));
		// The empty label fills the caption column of the header row, so the two column titles sit
		// above the value columns.
		add("left", new JLabel(""));
		add("tab", new JLabel(msg.getString("Gui.PanelPartnerStatus.Outgoing")));
		add("tab", new JLabel(msg.getString("Gui.PanelPartnerStatus.Incoming")));
		row("Gui.PanelPartnerStatus.FirstConn", firstOut, firstIn);
		row("Gui.PanelPartnerStatus.LastConn", lastOut, lastIn);
		row("Gui.PanelPartnerStatus.LastTransfer", lastSent, lastReceived);
		row("Gui.PanelPartnerStatus.LastIP", ipOut, ipIn);
		row("Gui.PanelPartnerStatus.Count", countOut, countIn);
		add("br", new JLabel(msg.getString("Gui.PanelPartnerStatus.UserAgent")));
		add("tab", userAgent);
		add("br", new JLabel(msg.getString("Gui.PanelPartnerStatus.Incident")));
		add("tab", incident);
		setValues(null);
	}

	private void row(String key, JLabel out, JLabel in) {
		add("br", new JLabel(msg.getString(key)));
		add("tab", out);
		add("tab", in);
	}

	/** shows the statistics; null clears them */
	void setValues(PartnerStatus ps) {
		// With null every value label gets "", except the incident label, which shows "-".
		final boolean none = ps == null;
		firstOut.setText(none ? "" : time(ps.getFirstConnOutgoing()));
		firstIn.setText(none ? "" : time(ps.getFirstConnIncoming()));
		lastOut.setText(none ? "" : time(ps.getLastConnOutgoing()));
		lastIn.setText(none ? "" : time(ps.getLastConnIncoming()));
		lastSent.setText(none ? "" : time(ps.getLastSent()));
		lastReceived.setText(none ? "" : time(ps.getLastReceived()));
		ipOut.setText(none ? "" : text(ps.getLastOutgoingIP()));
		ipIn.setText(none ? "" : text(ps.getLastIncomingIP()));
		// For example, 12 connections with 3 failures show as "12 (3 " plus the failed text plus
		// ")".
		countOut.setText(none ? "" : ps.getConnCountOutgoing() + " (" + ps.getFailCountOutgoing() + " "
				+ msg.getString("Gui.PanelPartnerStatus.Failed") + ")");
		countIn.setText(none ? "" : String.valueOf(ps.getConnCountIncoming()));
		userAgent.setText(none ? "" : text(ps.getLastUserAgent()));
		// An incident is shown only while getPartnerDown() is nonzero; id 7, count 2 and no cause
		// give "7 (2): -".
		incident.setText(none || ps.getPartnerDown() == 0 ? "-"
				: ps.getIncidentId() + " (" + ps.getIncidentCount() + "): " + text(ps.getIncidentCause()));
	}

	private static String time(Timestamp t) {
		// Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff.
		return t == null ? "-" : t.toString();
	}

	private static String text(String s) {
		return s == null ? "-" : s;
	}
}
