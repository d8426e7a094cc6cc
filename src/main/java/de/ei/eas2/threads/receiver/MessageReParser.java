/*
 * Re-parses a received message that was left in the orphan folder. It collects the orphan file
 * names from the transaction, reads the stored IO trace as a MIME message and decodes it for the
 * matched partner. It then saves and archives the resulting payload files and records the outcome
 * on the transaction. Once the partner lookup begins, the finally block marks the transaction
 * done, writes it to the database, queues a re-parse event and unregisters the thread; the orphan
 * files are deleted only when no error was recorded.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread that re-parses an orphaned message from its IO trace
 */
public class MessageReParser extends Eas2Thread
{
  // ----- constructor	---------------------------------------------
  public MessageReParser(Transaction t)
  {
    this.t = t;
    db = new Database();
    this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(),
      PropertyReader.getJacarsPort(),
      PropertyReader.getJacarsScheme(),
      PropertyReader.getJacarsUsername(),
      PropertyReader.getJacarsPassword(),
      PropertyReader.getJacarsTimeout());
  }


  // ----- attributes ---------------------------------------------
  private static final Logger logger = LoggerFactory.getLogger(MessageReParser.class);

  private final ArchiveService archiveService;
  private final Database db;
  private final Transaction t;
  /**
   * Shared by all re-parser instances, so each thread name takes the next counter value; the third
   * name requested is RPRS-3.
   */
  private static int currentNumber = 0;


  // ----- overridden methods ---------------------------------------------
  @Override
  protected String getThreadName()
  {
    currentNumber++;
    return "RPRS-" + currentNumber;
  }

  /*
   * The main entry point for running the re-parser thread
   */
  @Override
  public void run()
  {
    // register thread and stop if registration fails
    boolean ok = register();
    // If registration fails, the thread returns without touching the transaction, its files or the
    // logging context.
    if (!ok) return;

    try
    {
      Logging.setTransactionParameter(t);
      reparseTransaction();
    }
    finally
    {
      // Clears the transaction logging parameters so they do not carry over to later log output on
      // this thread.
      Logging.resetTransactionParameter();
    }
  }

  private void reparseTransaction() {
    logger.info("### START MESSAGE RE-PARSER THREAD ###");
    ArrayList<String> filesInOrphanDir = new ArrayList<>();

    // read list of received files from orphan folder
    if (t.getMultifile() != 0) {
      // Multi-file transactions list their orphan files through the database. An IOException is
      // ignored, which keeps whatever names were collected before it.
      try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(t)) {
        Multifile mf;

        while ((mf = mfi.next()) != null) {
          filesInOrphanDir.add(mf.getName());
        }
      } catch (IOException ignored) {
      }
    } else {
      filesInOrphanDir.add(t.getName());
    }

    // Only the first collected name sets the base for the .res and .iotrace names. If the list is
    // empty, get(0) throws before the try block, so none of the finally handling runs.
    String normalized = normalizeOrphanFileName(filesInOrphanDir.get(0));
    String resFile = normalized + ".res";
    String ioTraceFile = normalized + ".iotrace";

    // Adding the trace files here means they are deleted together with the payload files after a
    // successful re-parse.
    filesInOrphanDir.add(resFile);
    filesInOrphanDir.add(ioTraceFile);

    // Resets the transaction to a clean state before re-processing; the finally block sets the
    // error flag and description again if something fails.
    t.setStatus(1);
    t.setInprocess(0);
    t.setError(0);
    t.setDescr("");

    ErrorState err = new ErrorState();
    Partner p = null;

    try {
      // find partner
      String as2from = t.getHisid();
      String as2to = t.getMyid();

      // The lookup passes the local id (myid) first and the partner id (hisid) second.
      p = db.getPartner(as2to, as2from, false);

      if (p != null) {
        t.setPid(p.getPid());
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
          t.setInterfaceRoot(p.getInterfaceRoot());
          t.setInterfaceUsage(p);
        }
      }

      logger.info("AS2-From: {}", as2from);
      logger.info("AS2-To: {}", as2to);

      // Each early return below still passes through the finally block, which stores the error on
      // the transaction and leaves the orphan files in place.
      if (p == null) {
        logger.warn("partner not found in e-AS2 configuration");
        err.setPartnerErr(true);
        err.setErrorMessage("partner not found in config database");
        return;
      }
      // Only enabled values 1 and 3 allow processing; any other value, such as 2, is treated as
      // disabled.
      if (p.getEnabled() != 1 && p.getEnabled() != 3) {
        logger.warn("partner disabled in e-AS2 configuration");
        err.setPartnerDisabledErr(true);
        err.setErrorMessage("partner disabled in config database");
        return;
      }

      // The transfer mode must match the partner: a pure-HTTP transaction needs a partner with
      // purehttp set, and an AS2 transaction needs it cleared.
      if (t.getPureHttp() != 0) {
        if (p.getPurehttp() == 0) {
          logger.warn("partner not enabled for HTTP upload");
          err.setPartnerDisabledErr(true);
          err.setErrorMessage("partner not enabled for HTTP upload");
          return;
        }
      } else {
        if (p.getPurehttp() != 0) {
          logger.warn("partner not enabled for AS2- HTTP only");
          err.setPartnerDisabledErr(true);
          err.setErrorMessage("partner not enabled for AS2 - HTTP only");
          return;
        }
      }

      // first : decode data
      MimeMessage mesg;
      // The IO trace holds the raw received bytes, parsed here as a MIME message with no mail
      // session.
      try (FileInputStream in = new FileInputStream(ioTraceFile)) {
        mesg = new MimeMessage(null, in);
      }
      MimeDecoder mdec = new MimeDecoder(p);
      mdec.setCurrentErrorState(err);
      mdec.decodeData(mesg);

      mesg = mdec.getResult();
      // The decoder's error state replaces the local one, so a decode failure is reported through
      // the finally block.
      err = mdec.getErrorState();

      if (err.hasError()) {
        return;
      }

      // now save decoded and verified MIME-Message
      String coreMsgId = t.getMsgid();
      String sndrfile = t.getAs2Name();

      logger.info("re-parse: received file '{}' ({} bytes, Message-ID: {})", sndrfile, mdec.getFileSize(), coreMsgId);

      ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
      atts.setSignCertSerialNumber(mdec.getVerifiedCertSerialNumber());
      atts.setSignCertAlias(mdec.getVerifiedCertKeyAlias());
      atts.setPartner(p);
      atts.setTransaction(t);

      MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(t.getServerId()));
      ms.saveDataToFileSystem(mesg, Optional.empty());

      MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();

      // For a multi-file result, the existing multifile rows are deleted first, then one row is
      // written and one archive call made per saved file; three payload parts give three rows.
      if (usedFileNames.length > 1) { // file was multi-file
        t.setMultifile(1);
        db.delMultifile(t.getId());
        for (MessageSaver.FileInfo fi : usedFileNames) {
          Multifile mf = new Multifile();
          mf.setTid(t.getId());
          mf.setName(fi.getPhysfile());
          mf.setAs2name(fi.getAs2name());
          mf.setContType(fi.getContType());
          mf.setContId(fi.getContId());
          mf.setSize(fi.getFileSize());

          this.archiveService.archiveFile(t, p, fi);
          db.writeMultifile(mf);
        }
      } else {
        // For a single file, the transaction points to the newly saved physical file. The AS2 name
        // and content type are overwritten only when the saver supplied non-empty values.
        t.setName(usedFileNames[0].getPhysfile());
        if (!StringUtils.isEmpty(usedFileNames[0].getAs2name())) {
          t.setAs2Name(usedFileNames[0].getAs2name());
        }
        if (!StringUtils.isEmpty(usedFileNames[0].getContType())) {
          t.setContType(usedFileNames[0].getContType());
        }
        this.archiveService.archiveFile(t, p, usedFileNames[0]);
      }

      TTEvent event = TTEventFactory.createFileDeliveredEvent(t, p, usedFileNames);
      TTHandler.queueEvent(event);

    } catch (IOException | MessagingException e) {
      // IO and MIME failures are recorded as a partner error and not rethrown, so the thread ends
      // normally with the transaction flagged.
      err.setPartnerErr(true);
      err.setErrorMessage("IO trace for orphaned message could not be re-parsed (" + t.getMsgid() + ")");
    } catch (RuntimeException e) {
      // an unexpected failure, e.g. in archiving or a database write, keeps the orphan files too
      err.setProcessingErr(true);
      err.setErrorMessage("orphaned message could not be re-parsed (" + t.getMsgid() + "): " + e);
      // The error state is set before rethrowing, so the finally block still writes the
      // transaction with the error before the exception leaves run.
      throw e;
    } finally {
      t.setDone(1);
      if (err.hasError()) {
        t.setError(1);
        t.setDescr("LOCAL: " + err.getErrorMessage());
        logger.error(err.getErrorMessage());
      }
      // Written in every outcome with done set to 1; on error the description carries a "LOCAL: "
      // prefix.
      db.updateTransaction(t);

      // remove files from orphan folder
      if (! err.hasError()) {
        FileIOInterfaceDirs.removeListOfFiles(filesInOrphanDir);
      }

      // emit message re-parse event
      TTEvent event = TTEventFactory.createMsgReparseEvent(t, p);
      TTHandler.queueEvent(event);

      logger.info("### END MESSAGE RE-PARSER THREAD ###");
      // Pairs with the register call in run.
      unregister();
    }
  }

  private String normalizeOrphanFileName(String name) {
    // Strips a trailing "-0", so "order-0" becomes "order" while "order-1" stays unchanged.
    if (name.endsWith("-0")) {
      return name.substring(0, name.length() - 2);
    } else {
      return name;
    }
  }
}
