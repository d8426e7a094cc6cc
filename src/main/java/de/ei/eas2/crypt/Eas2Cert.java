/*
 * Holds a certificate's display fields as a DbObject, with flags for expiry state and duplication.
 * dumpObject and loadObject convert to and from a tab-separated line in the same field order. The
 * subject and issuer setters prepare the text for HTML display. Ordering and toString use the
 * alias alone.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.DbObject;

import java.math.BigInteger;
import java.util.Date;

public class Eas2Cert extends DbObject {
  private String  alias;
  private String  subject;
  private String  issuer;
  private String  serial;
  /**
   * notBefore and notAfter are text that travels in the dump, while validFrom and validTo are
   * Dates that are never dumped or loaded.
   */
  private String  notBefore;
  private String  notAfter;
  private Date    validFrom;
  private Date    validTo;
  
  private boolean expired;
  private boolean nearlyExpired;
  private boolean notYetValid;
  /**
   * The duplicate flag is not part of the dump, so it is lost when an object is rebuilt by
   * loadObject.
   */
  private boolean duplicate;
  
  public String getAlias() {
    return alias;
  }
  public void setAlias(String alias) {
    this.alias = alias;
  }
  public String getSubject() {
    return subject;
  }
  public void setSubject(String subject) {
    // line breaks become <br>, carriage returns are dropped
    this.subject = subject.replace("\n", "<br>").replace("\r", "");
  }
  public String getIssuer() {
    return issuer;
  }
  public void setIssuer(String issuer) {
    // The issuer gets the same conversion as the subject; a null argument throws
    // NullPointerException.
    this.issuer = issuer.replace("\n", "<br>").replace("\r", "");
  }
  public String getSerial() {
    return serial;
  }
  public String getSerialAsHex() {
    // The serial is read as decimal text; for example, "255" yields "ff". A non-numeric serial
    // throws NumberFormatException.
    BigInteger temp = new BigInteger(serial);
    return temp.toString(16);
  }
  public void setSerial(String serial) {
    this.serial = serial;
  }
  public String getNotBefore() {
    return notBefore;
  }
  public void setNotBefore(String notBefore) {
    this.notBefore = notBefore;
  }
  public String getNotAfter() {
    return notAfter;
  }
  public void setNotAfter(String notAfter) {
    this.notAfter = notAfter;
  }
  public boolean isExpired() {
    return expired;
  }
  public void setExpired(boolean expired) {
    this.expired = expired;
  }
  public boolean isNearlyExpired() {
    return nearlyExpired;
  }
  public void setNearlyExpired(boolean nearlyExpired) {
    this.nearlyExpired = nearlyExpired;
  }
  public boolean isNotYetValid() {
    return notYetValid;
  }
  public void setNotYetValid(boolean notYetValid) {
    this.notYetValid = notYetValid;
  }
  public boolean isDuplicate() {
    return duplicate;
  }
  public void setDuplicate(boolean duplicate) {
    this.duplicate = duplicate;
  }



  @Override
  public String dumpObject()
  {
    // The trailing "." keeps String.split in loadObject from dropping empty fields at the end,
    // since split removes only trailing empty strings. Null fields are written as the text null.
    return alias + "\t" +
           subject + "\t" +
           issuer + "\t" +
           serial + "\t" +
           notBefore + "\t" +
           notAfter + "\t" +
           expired + "\t" +
           nearlyExpired + "\t" +
           notYetValid + "\t" +
           ".";    
  }
  
  
  @Override
  public void loadObject(String o) throws LoadObjectException {
    loadObject(o, 0);
  }
  
  
  public void loadObject(String o,
                         int delta) throws LoadObjectException {
    
    // delta shifts the start so the fields can sit inside a longer line; for example, delta 2
    // reads the alias from the third field. Extra fields are ignored.
    String[] fields = o.split("\t");
    
    try {
      int i = 0;
      
      alias        = fields[delta + i++];
      subject      = fields[delta + i++];
      issuer       = fields[delta + i++];
      serial       = fields[delta + i++];
      notBefore    = fields[delta + i++];
      notAfter     = fields[delta + i++];
      // Boolean.valueOf gives true only for "true" in any case, so any other text reads as false.
      expired      = Boolean.valueOf(fields[delta + i++]);
      nearlyExpired= Boolean.valueOf(fields[delta + i++]);
      notYetValid  = Boolean.valueOf(fields[delta + i++]);
    } catch(ArrayIndexOutOfBoundsException e) {
      throw new LoadObjectException(e); 
    }
  }
  


  @Override
  public int compareTo(DbObject o) {
    // The cast throws ClassCastException for other DbObject types, and a null alias on this object
    // throws NullPointerException.
    Eas2Cert c = (Eas2Cert)o;
    return alias.compareTo(c.alias);
  }
  
  
  
  @Override
  public String toString() {
    return alias;
  }
  public Date getValidFrom() {
    return validFrom;
  }
  public void setValidFrom(Date validFrom) {
    this.validFrom = validFrom;
  }
  public Date getValidTo() {
    return validTo;
  }
  public void setValidTo(Date validTo) {
    this.validTo = validTo;
  }

}
