/*
 * Handles a configuration command that simulates receiving a message from a partner. It reads
 * command tokens and file payloads from the IOHandler and records a receive-direction transaction.
 * It then wraps the files as a multipart/related MIME message, stores it through MessageSaver as
 * if it had arrived, and reports back over the handler. The command's dry-run flag goes to both
 * the transaction and MessageSaver, and transaction-tracking events are queued for the delivery
 * and for the dry run itself.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class DryRunReceiver extends ConfigCommandRunner
{
	public DryRunReceiver(IOHandler handler, String command)
	{
		super(handler, command);
	}

	public void run()
	{
		// Tokens 1 to 7 must be present; with fewer, the array access throws.
		String pid = commandTokens[1];
		
		// >1 Base64-codierter Dateiname

		String filename = Helper.base64decode(commandTokens[2]);
		
		// >2 Base64-codiertes Subject

		String subject = Helper.base64decode(commandTokens[3]);
		
		// >3 Dry-run ja/nein

		boolean dryRun = Boolean.parseBoolean(commandTokens[4]);
		
		// >4 Content-Type

		String contentType = commandTokens[5];
		
		// >5 from-Header

		String as2From = commandTokens[6];
		
		// >6 to-Header

		String as2To = commandTokens[7];

		// Tokens 8 to 10 are optional comma-separated addresses, used only for SMTP partners;
		// absent ones stay null.
		String mailTo = commandTokens.length > 8 ? commandTokens[8] : null;

		String mailCc = commandTokens.length > 9 ? commandTokens[9] : null;

		String mailReplyTo = commandTokens.length > 10 ? commandTokens[10] : null;

		try
		{
			// lese eigentlich zu verschickende Datei

			int len = Integer.parseInt(h.readString());
			byte[] bb = h.readFile(len);
			h.writeString("GOT FILE");
			
			// lese Anzahl n >= 0 weiterer Dateien;
			// für jede Zusatzdatei werden gelesen: Base64-codierter Dateiname, Content-Type, Länge, Datei-Inhalt

			ArrayList<String> moreFileNames = new ArrayList<String>();
			ArrayList<String> moreContentTypes = new ArrayList<String>();
			ArrayList<byte[]> moreFiles = new ArrayList<byte[]>();
			int additionalFileCount = h.readInteger();
			
			for (int i = 0; i < additionalFileCount; i++) {
				moreFileNames.add(Helper.base64decode(h.readString()));
				moreContentTypes.add(h.readString());
				byte[] bb2 = h.readFile(Integer.parseInt(h.readString()));
				moreFiles.add(bb2);
				h.writeString("GOT FILE");
			}

			// Legt db-Eintrag an

			As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(), eas2s.getLicenseManager().getMyPortNoHttp());
			// A server without an id throws IllegalArgumentException, which is not caught here, so
			// run ends before any transaction is written.
			Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
			String docId = db.getNextDocId(serverId);

			Partner p = db.getPartner(pid);

			Transaction t = new DryRunTransaction(p, subject, dryRun, len, docId, contentType, as2From, as2To);
			// The transaction is stored before processing so that a failure below can still be
			// recorded on it by updateTransaction.
			db.writeTransaction(t);

			try {
				Logging.setTransactionParameter(t);
				logger.info("performing dry-run for partner '{}'",t.getPid());

				Mimer m = new Mimer();
				m.setFileInfo(new FileTypeCombo(filename, contentType));
				m.process(bb);
				MimeBodyPart mbp = m.getMimeBodyPartForDirectUsage();
				MimeMultipart mm = new MimeMultipart("related");
				mm.addBodyPart(mbp);

				for (int i = 0; i < moreFileNames.size(); i++)
				{
					// The same Mimer is reused for every file; setFileInfo must come before each
					// process call so that each part gets its own file's name and type.
					m.setFileInfo(new FileTypeCombo(moreFileNames.get(i), moreContentTypes.get(i)));
					m.process(moreFiles.get(i));
					mbp = m.getMimeBodyPartForDirectUsage();
					mm.addBodyPart(mbp);
				}

				MimeMessage mesg = new MimeMessage((Session)null);
				mesg.setContent(mm);
				mesg.addHeader("Content-Type", "multipart/related");

				ReceivedMessageAttributes atts = new ReceivedMessageAttributes();

				if (p.getSmtp() != 0) {
					ReceivedSmtpMessageAttributes smtpAtts = new ReceivedSmtpMessageAttributes();
					if (mailTo != null) {
						smtpAtts.setToAddresses(List.of(mailTo.replaceAll(" " ,"").split(",")));
					}
					if (mailCc != null) {
						smtpAtts.setCcAddresses(List.of(mailCc.replaceAll(" " ,"").split(",")));
					}
					if (mailReplyTo != null) {
						smtpAtts.setReplyToAddresses(List.of(mailReplyTo.replaceAll(" " ,"").split(",")));
					}
					atts = smtpAtts;
				}
				atts.setPartner(p);
				atts.setTransaction(t);
				MessageSaver ms = new MessageSaver(atts, Optional.empty(), dryRun);
				ms.saveDataToFileSystem(mesg, Optional.empty());
				MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();
				t.setName(usedFileNames[0].getPhysfile());

				// When several files were saved, the transaction switches to multifile mode. Its
				// single-file name, AS2 name and content type are cleared, existing rows for this
				// id are deleted, and each file then gets its own Multifile row, so rows are not
				// duplicated.
				if (usedFileNames.length > 1)
				{
					t.setMultifile(1);
					t.setName("");
					t.setAs2Name(null);
					t.setContType(null);

					db.delMultifile(t.getId());

					for (MessageSaver.FileInfo fi : usedFileNames)
					{
						Multifile mf = new Multifile();
						mf.setTid(t.getId());
						mf.setName(fi.getPhysfile());
						mf.setAs2name(fi.getAs2name());
						mf.setContType(fi.getContType());
						mf.setContId(fi.getContId());
						mf.setSize(fi.getFileSize());
						db.writeMultifile(mf);
						removeTemporaryArchiveFile(fi);
					}
				}
				else
				{
					t.setName(usedFileNames[0].getPhysfile());
					t.setAs2Name(usedFileNames[0].getAs2name());
					removeTemporaryArchiveFile(usedFileNames[0]);
				}
				TTEvent event = TTEventFactory.createFileDeliveredEvent(t, p, usedFileNames);
				TTHandler.queueEvent(event);
			} catch (Exception e) {
				t.setError(1);
				t.setDescr(e.getMessage());
			}
			db.updateTransaction(t);
			if (t.getError() == 0) {
				h.writeString("DONE");
			} else {
				h.writeString(t.getDescr());
			}
			// This event is queued whether or not processing succeeded, unlike the file-delivered
			// event.
			TTEvent event = TTEventFactory.createDryRunRcvEvent(t, p);
			TTHandler.queueEvent(event);
		}
		catch (IOException e) {
			throw new CommandRunnerException(e);
		}
		finally
		{
			// Clears the logging transaction context, also when run ends with an exception.
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * Deletes the sibling file with ".archived" appended; for example, /in/order.xml maps to
	 * /in/order.xml.archived. A missing file is ignored and a delete error is only logged.
	 */
	private void removeTemporaryArchiveFile(MessageSaver.FileInfo fileInfo) {
		Path physFilePath = fileInfo.getPhysfile();
		Path archivePath = physFilePath.resolveSibling(physFilePath.getFileName().toString() + ".archived");
		try {
			Files.deleteIfExists(archivePath);
		} catch (IOException e) {
			logger.error("Error when deleting temporary archive file: {}", archivePath, e);
		}
	}

	/**
	 * Prefills a received, completed, error-free transaction for the dry run: direction R, done 1,
	 * status 1, no signed MDN, MIC "none", and a new message id. The generated document id serves
	 * as both the current and the original id, AS2 from becomes his id, and AS2 to becomes my id.
	 */
	private class DryRunTransaction extends Transaction {

		DryRunTransaction(Partner p, String subject, boolean dryRun, int len, String docId, String contentType, String as2From, String as2To) {
			setDryrun(dryRun ? 1 : 0);
			setError(0);
			setDone(1);
			setStatus(1);
			setSmtp(p.getSmtp() != 0 ? 1 : 0);
			setPureHttp(p.getPurehttp());
			setDescr("test transmission - initiated using dry-run feature");
			setDir("R");

			setSignmdn(0);
			setMsgid(SendItem.generateMessageId(Optional.empty()));
			setDocid(docId);
			setOrgDocid(docId);

			setMic("none");
			setSize(len);
			setSubject(subject);
			setMyid(as2To);
			setHisid(as2From);
			setContType(contentType);
			setPid(p.getPid());
			// Interface root and usage are copied from the partner only when a secondary interface
			// root is active.
			if (PropertyReader.isSecondaryInterfaceRootActive()) {
				setInterfaceRoot(p.getInterfaceRoot());
				setInterfaceUsage(p);
			}
		}
	}
}
