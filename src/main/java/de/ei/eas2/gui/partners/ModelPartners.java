package de.ei.eas2.gui.partners;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractListModel;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.y.YValidityChecker;
import de.ei.eas2.tcpip.IOHandler;

/**
 * The partners of the server, as read with PARTNER-LIST; the list shows their IDs. Also sends the
 * partner commands of the GUI; the replies of the saving commands are "DONE" or an error text.
 */
public class ModelPartners extends AbstractListModel<String> implements YValidityChecker {

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so serializing the model leaves the rows out.
	 */
	private transient List<Partner> partners = new ArrayList<>();

	/** reads the partners from the server again */
	@SuppressWarnings("unchecked")
	public void refresh() throws IOException {
		final int oldSize = partners.size();
		partners = (List<Partner>) ConnectionFactory.requestObject("PARTNER-LIST");
		// Covers both the old and the new rows so that a shrunken list repaints too. For example,
		// 5 old and 3 new rows fire 0 to 5.
		fireContentsChanged(this, 0, Math.max(oldSize, partners.size()));
	}

	@Override
	public int getSize() {
		return partners.size();
	}

	@Override
	public String getElementAt(int index) {
		return partners.get(index).getPid();
	}

	public Partner get(int index) {
		return partners.get(index);
	}

	/** the position of the partner in the list, -1 if it is not there */
	public int indexOf(String pid) {
		for (int i = 0; i < partners.size(); i++) {
			// An exact comparison, unlike exists. A null pid gives -1.
			if (partners.get(i).getPid().equals(pid)) {
				return i;
			}
		}
		return -1;
	}

	/** the partner of that ID, null if there is none (or pid is null) */
	public Partner getGlobalPartner(String pid) {
		final int i = indexOf(pid);
		return i < 0 ? null : partners.get(i);
	}

	/** the ID is taken, in any letter case, as the database compares IDs so */
	@Override
	public boolean exists(String pid) {
		return partners.stream().anyMatch(p -> p.getPid().equalsIgnoreCase(pid));
	}

	public PartnerStatus getStatus(String pid) throws IOException {
		return (PartnerStatus) ConnectionFactory.requestObject("PARTNER-GET_STATUS\t" + pid);
	}

	public String addPartner(Partner p) throws IOException {
		// Unlike a mail server, the partner travels inside the one command line, as its dumpObject
		// text after the client name.
		return ConnectionFactory.sendCommand("PARTNER-ADD\t" + PropertyReader.getEas2GuiClientName() + "\t" + p.dumpObject());
	}

	public String updatePartner(Partner p) throws IOException {
		return ConnectionFactory.sendCommand("PARTNER-UPDATE\t" + PropertyReader.getEas2GuiClientName() + "\t" + p.dumpObject());
	}

	public String getAuditLogForPartner(String pid) throws IOException {
		return (String) ConnectionFactory.requestObject("AUDIT-GET_LOG\tPARTNER\t" + pid);
	}

	/**
	 * Lets the server connect to the partner (PARTNER-TEST_CONNECTION).
	 *
	 * @return "OK", local, remote and NAT address; or "ERROR" with the addresses, the exception and
	 *         the subjects of the certificates the partner showed; or the server's error text
	 */
	public String testConnection(Partner p) throws IOException {
		try (IOHandler h = ConnectionFactory.connectToConfigServer()) {
			h.writeString("PARTNER-TEST_CONNECTION\t" + PropertyReader.getEas2GuiClientName() + "\t" + p.dumpObject());
			final String reply = h.readString();
			// Any reply that does not start with ERROR and a tab, OK included, is returned as is,
			// and nothing more is read.
			if (!reply.startsWith("ERROR\t")) {
				return reply;
			}
			// After ERROR, the server sends the exception as an object, then a line saying whether
			// a certificate chain follows.
			final StringBuilder sb = new StringBuilder(reply).append('\n').append(h.readSerializedObject());
			// Any other line means no chain. After the marker come the certificate count and then
			// each certificate.
			if (h.readString().equals("CERTCHAIN FOLLOWS")) {
				for (int i = h.readInteger(); i > 0; i--) {
					// Only the subjects are kept, one per line.
					sb.append('\n').append(((X509Certificate) h.readSerializedObject()).getSubjectX500Principal());
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Lets the server take the file as if the partner had sent it (PARTNER-DRY_RUN), named and
	 * subjected by its file name.
	 *
	 * @return "DONE" or the server's error text
	 */
	public String dryRun(Partner p, Path file) throws IOException {
		// The whole file is read into memory before connecting.
		final byte[] data = Files.readAllBytes(file);
		// The file name is sent as Base64 of its UTF-8 bytes, so tabs or non-ASCII characters in
		// it cannot break the tab-separated line. It is sent twice, as name and subject.
		final String name = Base64.getEncoder().encodeToString(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
		// probeContentType may answer null; then application/octet-stream is sent.
		final String type = Files.probeContentType(file);
		try (IOHandler h = ConnectionFactory.connectToConfigServer()) {
			h.writeString(String.join("\t", "PARTNER-DRY_RUN", p.getPid(), name, name, "true",
					type == null ? "application/octet-stream" : type, p.getHisid(), p.getMyid()));
			// The length goes first, as a decimal line, then the bytes.
			h.writeString(String.valueOf(data.length));
			h.writeFile(data);
			final String reply = h.readString();
			// Only GOT FILE leads on; any other reply ends the dry run and is returned.
			if (!reply.equals("GOT FILE")) {
				return reply;
			}
			// A further line "0" is sent before the final reply is read.
			h.writeString("0");
			return h.readString();
		}
	}
}
