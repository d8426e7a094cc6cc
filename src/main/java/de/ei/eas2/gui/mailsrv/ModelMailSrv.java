package de.ei.eas2.gui.mailsrv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.y.YValidityChecker;
import de.ei.eas2.tcpip.IOHandler;

/**
 * The mail servers of the server, as read with MAILSRV-LIST; the list shows their IDs. Also saves
 * mail servers through the server; the replies are "DONE" or an error text.
 */
public class ModelMailSrv extends AbstractListModel<String> implements YValidityChecker {

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so serializing the model leaves the rows out.
	 */
	private transient List<MailSrv> servers = new ArrayList<>();

	/** reads the mail servers from the server again */
	@SuppressWarnings("unchecked")
	public void refresh() throws IOException {
		final int oldSize = servers.size();
		// The server answers with a serialized list. The cast is unchecked, so wrong element types
		// show only when an element is read.
		servers = (List<MailSrv>) ConnectionFactory.requestObject("MAILSRV-LIST");
		// Covers both the old and the new rows so that a shrunken list repaints too. For example,
		// 5 old and 3 new rows fire 0 to 5.
		fireContentsChanged(this, 0, Math.max(oldSize, servers.size()));
	}

	@Override
	public int getSize() {
		return servers.size();
	}

	@Override
	public String getElementAt(int index) {
		return servers.get(index).getSid();
	}

	public MailSrv get(int index) {
		return servers.get(index);
	}

	/** the position of the mail server in the list, -1 if it is not there */
	public int indexOf(String sid) {
		for (int i = 0; i < servers.size(); i++) {
			// An exact comparison, unlike exists. A null sid gives -1.
			if (servers.get(i).getSid().equals(sid)) {
				return i;
			}
		}
		return -1;
	}

	/** the ID is taken, in any letter case, as the database compares IDs so */
	@Override
	public boolean exists(String sid) {
		return servers.stream().anyMatch(s -> s.getSid().equalsIgnoreCase(sid));
	}

	/**
	 * @param typeMask 1 for the SMTP servers, 2 for the POP3 servers
	 * @return a new list of the IDs of the mail servers of that type
	 */
	public ArrayList<String> getMailSrvIds(int typeMask) {
		final ArrayList<String> ids = new ArrayList<>();
		for (MailSrv s : servers) {
			// Bitwise, so a type of 3 matches both mask 1 and mask 2.
			if ((s.getType() & typeMask) != 0) {
				ids.add(s.getSid());
			}
		}
		return ids;
	}

	public String getAuditLogForMailSrv(String sid) throws IOException {
		return (String) ConnectionFactory.requestObject("AUDIT-GET_LOG\tMAILSRV\t" + sid);
	}

	public String addMailSrv(MailSrv s) throws IOException {
		return save("MAILSRV-ADD", s);
	}

	public String updateMailSrv(MailSrv s) throws IOException {
		return save("MAILSRV-UPDATE", s);
	}

	private static String save(String command, MailSrv s) throws IOException {
		try (IOHandler h = ConnectionFactory.connectToConfigServer()) {
			h.writeString(command + "\t" + PropertyReader.getEas2GuiClientName());
			// The command line goes first, then the mail server as a serialized object. The reply
			// is read only after both are sent.
			h.writeSerializedObject(s);
			return h.readString();
		}
	}
}
