/*
 * Applies a partner record sent by a client to the database and reports the outcome. run takes the
 * user and the serialized partner from the command. updatePartner parses and stores the record,
 * re-reads it for the audit log, and resets the transfer-failure statistics when the enabled value
 * is 1 or 2. The client receives "DONE", the locking conflict's dump, or the exception message.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.stats.AutoDisableManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerUpdater
    extends ConfigCommandRunner {

  public PartnerUpdater(IOHandler h,
                      String command) {
    super(h, command, 3);
  }

  
  
  @Override
  public void run() {
    String user = commandTokens[1];
    String partnerDump = commandTokens[2];
    
    try {
      try {
        
        updatePartner(partnerDump, user);

      }
      catch (OptimisticLockingException oe) {
        // A concurrent-change conflict sends its own dump, not a message, and it is not logged.
        h.writeString(oe.dump());
      }
      catch (Exception e) {
        logger.warn("Can't update partner", e);
        h.writeString(e.getMessage());
      }
    }
    catch(IOException e) {
      throw new CommandRunnerException(e);
    }
  }
  


  private void updatePartner(String partnerDump, String user) throws DbObject.LoadObjectException, SQLException, IOException {
    Partner p = new Partner();
    p.loadObject(partnerDump);
    
    db.updPartner(p);

    // The partner is re-read so the audit log records the row as stored, not as the client sent
    // it.
    p = db.getPartner(p.getPid());
    AuditLog.getInstance().logChangedObject(user, p, p.getPid());
    
    if(p.getEnabled() == 1 || p.getEnabled() == 2) {
      AutoDisableManager.resetTransferFailureStats(p.getPid());
    }

    h.writeString("DONE");
  }
}
