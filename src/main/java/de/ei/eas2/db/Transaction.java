/*
 * Carries one AS2 message row with its addressing, file, MDN, status and interface-delivery
 * fields, and adds a little behaviour on top of the plain accessors. Two static objects coordinate
 * threads across all instances in the same JVM. The first is a set of transaction IDs guarded by
 * its own monitor, through which lock and unlock let a thread claim an ID. The second is a shared
 * monitor handed out by getGlobalTransactionLock for callers to synchronize on. doAutoStop and
 * printMe read or change several status fields at once, and setInterfaceUsage copies the six
 * used-interface flags from any InterfaceUsage.
 */
package de.ei.eas2.db;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * One sent ('S') or received ('R') message (table TRANSACTION).
 */
public class Transaction implements InterfaceUsage, ChecksumAware, VersionAware {

	/** IDs of the transactions that a thread is changing right now */
	private static final Set<String> locked = new HashSet<>();

	/** held while a received message is checked for a duplicate and written */
	private static final Object globalTransactionLock = new Object();

	/**
	 * The row ID. lock and unlock take IDs as strings, so callers must pass the same string form
	 * on both calls; "42" and "042" would count as two different transactions.
	 */
	private long id;
	private String pid;
	private String forward;
	/**
	 * printMe shows this as the sender when dir is "S" and as the recipient otherwise.
	 */
	private String myid;
	/**
	 * The counterpart of myid: printMe shows it as the recipient for "S" and as the sender for any
	 * other direction.
	 */
	private String hisid;
	private String m_ccadr;
	private String m_bccadr;
	private String m_reply;
	private String httpuser;
	private String httppasswd;
	private String server;
	private int portno;
	private String uri;
	private Timestamp created;
	private Timestamp changed;
	private String msgid;
	private String docid;
	private String orgDocid;
	private String subject;
	private String name;
	private String contType;
	private String as2Name;
	private long size;
	private int isEAckFile;
	private long isRelatedTo;
	private String mic;
	private String micalg;
	/**
	 * Compared with "S" by equals, so null or any value other than "S" is printed by printMe as a
	 * received message.
	 */
	private String dir;
	private int mdntimeout;
	private int signmdn;
	private int mdnssl;
	/**
	 * doAutoStop sets this to 5.
	 */
	private int status;
	/**
	 * doAutoStop clears this to 0.
	 */
	private int inprocess;
	private int error;
	private int mdnerror;
	/**
	 * doAutoStop sets this to 1.
	 */
	private int done;
	private int mdndone;
	private int requestdr;
	private int errorHandling;
	private int dryrun;
	private int directTransfer;
	private int multifile;
	private int smtp;
	private int pureHttp;
	private int retries;
	private int interfaceRoot;
	private String mailsrv;
	private String retryPattern;
	private String forwardedFrom;
	/**
	 * doAutoStop puts its own text in front of this and keeps the old text behind it.
	 */
	private String descr;
	/**
	 * A boxed Long, unlike id, so it may be null when no server is assigned.
	 */
	private Long serverId;
	/**
	 * The four delivered flags have their own setters; setInterfaceUsage does not change them.
	 */
	private int primaryRestInterfaceDelivered;
	private int secondaryRestInterfaceDelivered;
	private int tertiaryRestInterfaceDelivered;
	private int quaternaryRestInterfaceDelivered;
	private String checksumAlgorithm;
	private String checksumDigest;
	/**
	 * These six flags are replaced all at once by setInterfaceUsage, and each has a getter from
	 * InterfaceUsage.
	 */
	private int primaryInterfaceUsed;
	private int secondaryInterfaceUsed;
	private int primaryRestInterfaceUsed;
	private int secondaryRestInterfaceUsed;
	private int tertiaryRestInterfaceUsed;
	private int quaternaryRestInterfaceUsed;
	/**
	 * Only written through setVersion; this class has no getter for it.
	 */
	@Version
	private Long version;
	/** the Message-ID was received before; not stored */
	private boolean duplicateMessageId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getForward() {
		return forward;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public String getHisid() {
		return hisid;
	}

	public void setHisid(String hisid) {
		this.hisid = hisid;
	}

	public String getM_ccadr() {
		return m_ccadr;
	}

	public void setM_ccadr(String m_ccadr) {
		this.m_ccadr = m_ccadr;
	}

	public String getM_bccadr() {
		return m_bccadr;
	}

	public void setM_bccadr(String m_bccadr) {
		this.m_bccadr = m_bccadr;
	}

	public String getM_reply() {
		return m_reply;
	}

	public void setM_reply(String m_reply) {
		this.m_reply = m_reply;
	}

	public String getHttpuser() {
		return httpuser;
	}

	public void setHttpuser(String httpuser) {
		this.httpuser = httpuser;
	}

	public String getHttppasswd() {
		return httppasswd;
	}

	public void setHttppasswd(String httppasswd) {
		this.httppasswd = httppasswd;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPortno() {
		return portno;
	}

	public void setPortno(int portno) {
		this.portno = portno;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public Timestamp getChanged() {
		return changed;
	}

	public void setChanged(Timestamp changed) {
		this.changed = changed;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getOrgDocid() {
		return orgDocid;
	}

	public void setOrgDocid(String orgDocid) {
		this.orgDocid = orgDocid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the file's path as its name */
	public void setName(Path name) {
		// A null path stores null. Any other path is stored as its Path.toString text, which uses
		// the platform's name separator.
		this.name = name == null ? null : name.toString();
	}

	public String getContType() {
		return contType;
	}

	public void setContType(String contType) {
		this.contType = contType;
	}

	public String getAs2Name() {
		return as2Name;
	}

	public void setAs2Name(String as2Name) {
		this.as2Name = as2Name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getIsEAckFile() {
		return isEAckFile;
	}

	public void setIsEAckFile(int isEAckFile) {
		this.isEAckFile = isEAckFile;
	}

	public long getIsRelatedTo() {
		return isRelatedTo;
	}

	public void setIsRelatedTo(long isRelatedTo) {
		this.isRelatedTo = isRelatedTo;
	}

	public String getMic() {
		return mic;
	}

	public void setMic(String mic) {
		this.mic = mic;
	}

	public String getMicalg() {
		return micalg;
	}

	public void setMicalg(String micalg) {
		this.micalg = micalg;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getMdntimeout() {
		return mdntimeout;
	}

	public void setMdntimeout(int mdntimeout) {
		this.mdntimeout = mdntimeout;
	}

	public int getSignmdn() {
		return signmdn;
	}

	public void setSignmdn(int signmdn) {
		this.signmdn = signmdn;
	}

	public int getMdnssl() {
		return mdnssl;
	}

	public void setMdnssl(int mdnssl) {
		this.mdnssl = mdnssl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getInprocess() {
		return inprocess;
	}

	public void setInprocess(int inprocess) {
		this.inprocess = inprocess;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getMdnerror() {
		return mdnerror;
	}

	public void setMdnerror(int mdnerror) {
		this.mdnerror = mdnerror;
	}

	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	public int getMdndone() {
		return mdndone;
	}

	public void setMdndone(int mdndone) {
		this.mdndone = mdndone;
	}

	public int getRequestdr() {
		return requestdr;
	}

	public void setRequestdr(int requestdr) {
		this.requestdr = requestdr;
	}

	public int getErrorHandling() {
		return errorHandling;
	}

	public void setErrorHandling(int errorHandling) {
		this.errorHandling = errorHandling;
	}

	public int getDryrun() {
		return dryrun;
	}

	public void setDryrun(int dryrun) {
		this.dryrun = dryrun;
	}

	public int getDirectTransfer() {
		return directTransfer;
	}

	public void setDirectTransfer(int directTransfer) {
		this.directTransfer = directTransfer;
	}

	public int getMultifile() {
		return multifile;
	}

	public void setMultifile(int multifile) {
		this.multifile = multifile;
	}

	public int getSmtp() {
		return smtp;
	}

	public void setSmtp(int smtp) {
		this.smtp = smtp;
	}

	public int getPureHttp() {
		return pureHttp;
	}

	public void setPureHttp(int pureHttp) {
		this.pureHttp = pureHttp;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getInterfaceRoot() {
		return interfaceRoot;
	}

	public void setInterfaceRoot(int interfaceRoot) {
		this.interfaceRoot = interfaceRoot;
	}

	public String getMailsrv() {
		return mailsrv;
	}

	public void setMailsrv(String mailsrv) {
		this.mailsrv = mailsrv;
	}

	public String getRetryPattern() {
		return retryPattern;
	}

	public void setRetryPattern(String retryPattern) {
		this.retryPattern = retryPattern;
	}

	public String getForwardedFrom() {
		return forwardedFrom;
	}

	public void setForwardedFrom(String forwardedFrom) {
		this.forwardedFrom = forwardedFrom;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public int getPrimaryRestInterfaceDelivered() {
		return primaryRestInterfaceDelivered;
	}

	public void setPrimaryRestInterfaceDelivered(int primaryRestInterfaceDelivered) {
		this.primaryRestInterfaceDelivered = primaryRestInterfaceDelivered;
	}

	public int getSecondaryRestInterfaceDelivered() {
		return secondaryRestInterfaceDelivered;
	}

	public void setSecondaryRestInterfaceDelivered(int secondaryRestInterfaceDelivered) {
		this.secondaryRestInterfaceDelivered = secondaryRestInterfaceDelivered;
	}

	public int getTertiaryRestInterfaceDelivered() {
		return tertiaryRestInterfaceDelivered;
	}

	public void setTertiaryRestInterfaceDelivered(int tertiaryRestInterfaceDelivered) {
		this.tertiaryRestInterfaceDelivered = tertiaryRestInterfaceDelivered;
	}

	public int getQuaternaryRestInterfaceDelivered() {
		return quaternaryRestInterfaceDelivered;
	}

	public void setQuaternaryRestInterfaceDelivered(int quaternaryRestInterfaceDelivered) {
		this.quaternaryRestInterfaceDelivered = quaternaryRestInterfaceDelivered;
	}

	public String getChecksumAlgorithm() {
		return checksumAlgorithm;
	}

	public void setChecksumAlgorithm(String checksumAlgorithm) {
		this.checksumAlgorithm = checksumAlgorithm;
	}

	public String getChecksumDigest() {
		return checksumDigest;
	}

	public void setChecksumDigest(String checksumDigest) {
		this.checksumDigest = checksumDigest;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}

	/** takes over the six interface flags */
	public void setInterfaceUsage(InterfaceUsage usage) {
		// usage must not be null, or the first call throws a NullPointerException. The values are
		// copied once, so later changes to usage do not reach this object.
		this.primaryInterfaceUsed = usage.getPrimaryInterfaceUsed();
		this.secondaryInterfaceUsed = usage.getSecondaryInterfaceUsed();
		this.primaryRestInterfaceUsed = usage.getPrimaryRestInterfaceUsed();
		this.secondaryRestInterfaceUsed = usage.getSecondaryRestInterfaceUsed();
		this.tertiaryRestInterfaceUsed = usage.getTertiaryRestInterfaceUsed();
		this.quaternaryRestInterfaceUsed = usage.getQuaternaryRestInterfaceUsed();
	}

	@Override
	public int getPrimaryInterfaceUsed() {
		return primaryInterfaceUsed;
	}

	@Override
	public int getSecondaryInterfaceUsed() {
		return secondaryInterfaceUsed;
	}

	@Override
	public int getPrimaryRestInterfaceUsed() {
		return primaryRestInterfaceUsed;
	}

	@Override
	public int getSecondaryRestInterfaceUsed() {
		return secondaryRestInterfaceUsed;
	}

	@Override
	public int getTertiaryRestInterfaceUsed() {
		return tertiaryRestInterfaceUsed;
	}

	@Override
	public int getQuaternaryRestInterfaceUsed() {
		return quaternaryRestInterfaceUsed;
	}

	/**
	 * Set by a caller after the duplicate check; within this class it only adds " (duplicate)" to
	 * the Message-ID line of printMe.
	 */
	public void setDuplicateMessageId(boolean duplicateMessageId) {
		this.duplicateMessageId = duplicateMessageId;
	}

	/** stops the transaction after an error when its error handling is limited (status 5, done) */
	public void doAutoStop() {
		// status, inprocess and done are set together so that the row reads as finished and no
		// longer in process.
		status = 5;
		inprocess = 0;
		done = 1;
		// A description of "timeout" becomes "auto-stopped (limited error handling)<br>was:
		// timeout", and a null or empty one becomes only the prefix. A second call nests the text
		// once more behind another prefix.
		descr = "auto-stopped (limited error handling)" + (descr == null || descr.isEmpty() ? "" : "<br>was: " + descr);
	}

	/** the transaction's main fields, one per line, for operator mails */
	public String printMe() {
		// Null fields print as "null" through string concatenation, and timestamps use
		// Timestamp.toString. With dir "R", myid A and hisid B, the text reads AS2-From B and
		// AS2-To A.
		return "Transaction : " + id + "\n"
				+ "Direction   : " + dir + "\n"
				+ "Partner     : " + pid + "\n"
				+ "AS2-From    : " + ("S".equals(dir) ? myid : hisid) + "\n"
				+ "AS2-To      : " + ("S".equals(dir) ? hisid : myid) + "\n"
				+ "Message-ID  : " + msgid + (duplicateMessageId ? " (duplicate)" : "") + "\n"
				+ "Doc-ID      : " + docid + "\n"
				+ "File        : " + as2Name + "\n"
				+ "Created     : " + created + "\n"
				+ "Changed     : " + changed + "\n"
				+ "Status      : " + status + "\n"
				+ "Error       : " + error + "\n"
				+ "Description : " + descr + "\n";
	}

	/**
	 * Every caller gets the same single object; it locks nothing by itself and only helps callers
	 * that synchronize on it.
	 */
	public static Object getGlobalTransactionLock() {
		return globalTransactionLock;
	}

	/**
	 * Marks the transaction as being changed by this thread.
	 *
	 * @return false when another thread holds it
	 */
	public static boolean lock(String id) {
		// HashSet is not thread-safe, so every access is made under its monitor. add returns false
		// when the ID is already present, even for the thread that added it, so a second lock from
		// the same thread fails.
		synchronized (locked) {
			return locked.add(id);
		}
	}

	/**
	 * Removes the ID so that lock can succeed for it again. Until this is called, the ID stays
	 * claimed for the life of the JVM.
	 */
	public static void unlock(String id) {
		synchronized (locked) {
			// Removing an ID that is not held does nothing, and any thread may release any ID.
			locked.remove(id);
		}
	}
}
