/*
 * Holds one partner's configuration as plain fields and turns it into, and back from, the single
 * tab-separated line that DbObject requires. dumpObject writes 53 configuration fields, the six
 * interface flags, the version and the count of PartnerCert entries, followed by each entry's own
 * dump. loadObject reads the same columns in the same order and hands the rest to
 * PartnerCert.load. Text fields pass through escape and unescape so tabs and line breaks cannot
 * split the line, and null travels as the text null.
 */
package de.ei.eas2.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import de.ei.commons.exception.LoadException;
import de.ei.commons.util.DumpTools;

import org.javers.core.metamodel.annotation.DiffIgnore;

/**
 * An AS2, mail or HTTP partner (table PARTNER, read from partner_view) with its certificate
 * assignments. The config commands carry it as one tab-separated dump line: the partner's fields,
 * its interface usage, its version, the number of certificate assignments and then each of them.
 */
public class Partner extends DbObject implements InterfaceUsage, VersionAware, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ignored by JaVers diffs, like version, so comparing two states of a partner reports only
	 * configuration changes.
	 */
	@DiffIgnore
	private long id;
	private String pid;
	private String master;
	private String forward;
	private String myid;
	private String hisid;
	private int useallkeys;
	private String keyalias;
	private String keyalias2;
	private String mykeyalias;
	private String mykeyalias2;
	/**
	 * Holds a constant name as listed by Ciphers, where the empty entry stands for the server
	 * default.
	 */
	private String cipher;
	/**
	 * Signer falls back to the configured default algorithm when this is null or blank, the same
	 * as choosing the empty entry of SigAlgs.
	 */
	private String signAlgo;
	private String micAlg;
	private String sslCiphers;
	private String sslProtocols;
	/**
	 * Nonzero selects https in getCompleteUrl, zero selects http.
	 */
	private int usessl;
	private String mysslkey;
	private int usesni;
	private String sniServerName;
	private int purehttp;
	private int formdata;
	private String httpuser;
	private String httppasswd;
	private String server;
	private int portno;
	private String uri;
	private int stl;
	private int ackmode;
	private int mdntimeout;
	private String email;
	private String emailOSnd;
	private String emailORcv;
	private String emailOMdnTO;
	private String emailDryRun;
	private int sign;
	private int encrypt;
	private int compress;
	private int autoack;
	/**
	 * Nonzero marks a mail partner: getCompleteUrl then returns mailto: with hisid and ignores
	 * server, port and uri.
	 */
	private int smtp;
	private String mailsrv;
	private int receiptMode;
	private String receiptText;
	private String retryPattern;
	private int enabled;
	private int stopReceiving;
	private int legacyMDN;
	private String descr;
	private int interfaceRoot;
	private int cmdOnRecv;
	private int forceSingleFile;
	private String custNo;
	/**
	 * Written and read with the dump as the last configuration column, just before the interface
	 * flags.
	 */
	private int down;
	/**
	 * The six flags are filled together by setInterfaceUsage and travel in the dump right after
	 * down.
	 */
	private int primaryInterfaceUsed;
	private int secondaryInterfaceUsed;
	private int primaryRestInterfaceUsed;
	private int secondaryRestInterfaceUsed;
	private int tertiaryRestInterfaceUsed;
	private int quaternaryRestInterfaceUsed;
	@DiffIgnore
	@Version
	private Long version;
	/**
	 * Starts empty, so a new partner dumps a count of 0. getPartnerCerts returns this very list,
	 * so changes made through it show up in the next dump; loadObject replaces it with a new list.
	 */
	private List<PartnerCert> partnerCerts = new ArrayList<>();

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

	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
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

	public int getUseallkeys() {
		return useallkeys;
	}

	public void setUseallkeys(int useallkeys) {
		this.useallkeys = useallkeys;
	}

	public String getKeyalias() {
		return keyalias;
	}

	public void setKeyalias(String keyalias) {
		this.keyalias = keyalias;
	}

	public String getKeyalias2() {
		return keyalias2;
	}

	public void setKeyalias2(String keyalias2) {
		this.keyalias2 = keyalias2;
	}

	public String getMykeyalias() {
		return mykeyalias;
	}

	public void setMykeyalias(String mykeyalias) {
		this.mykeyalias = mykeyalias;
	}

	public String getMykeyalias2() {
		return mykeyalias2;
	}

	public void setMykeyalias2(String mykeyalias2) {
		this.mykeyalias2 = mykeyalias2;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}

	public String getSignAlgo() {
		return signAlgo;
	}

	public void setSignAlgo(String signAlgo) {
		this.signAlgo = signAlgo;
	}

	public String getMicAlg() {
		return micAlg;
	}

	public void setMicAlg(String micAlg) {
		this.micAlg = micAlg;
	}

	public String getSslCiphers() {
		return sslCiphers;
	}

	public void setSslCiphers(String sslCiphers) {
		this.sslCiphers = sslCiphers;
	}

	public String getSslProtocols() {
		return sslProtocols;
	}

	public void setSslProtocols(String sslProtocols) {
		this.sslProtocols = sslProtocols;
	}

	public int getUsessl() {
		return usessl;
	}

	public void setUsessl(int usessl) {
		this.usessl = usessl;
	}

	public String getMysslkey() {
		return mysslkey;
	}

	public void setMysslkey(String mysslkey) {
		this.mysslkey = mysslkey;
	}

	public int getUsesni() {
		return usesni;
	}

	public void setUsesni(int usesni) {
		this.usesni = usesni;
	}

	public String getSniServerName() {
		return sniServerName;
	}

	public void setSniServerName(String sniServerName) {
		this.sniServerName = sniServerName;
	}

	public int getPurehttp() {
		return purehttp;
	}

	public void setPurehttp(int purehttp) {
		this.purehttp = purehttp;
	}

	public int getFormdata() {
		return formdata;
	}

	public void setFormdata(int formdata) {
		this.formdata = formdata;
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

	public int getStl() {
		return stl;
	}

	public void setStl(int stl) {
		this.stl = stl;
	}

	public int getAckmode() {
		return ackmode;
	}

	public void setAckmode(int ackmode) {
		this.ackmode = ackmode;
	}

	public int getMdntimeout() {
		return mdntimeout;
	}

	public void setMdntimeout(int mdntimeout) {
		this.mdntimeout = mdntimeout;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailOSnd() {
		return emailOSnd;
	}

	public void setEmailOSnd(String emailOSnd) {
		this.emailOSnd = emailOSnd;
	}

	public String getEmailORcv() {
		return emailORcv;
	}

	public void setEmailORcv(String emailORcv) {
		this.emailORcv = emailORcv;
	}

	public String getEmailOMdnTO() {
		return emailOMdnTO;
	}

	public void setEmailOMdnTO(String emailOMdnTO) {
		this.emailOMdnTO = emailOMdnTO;
	}

	public String getEmailDryRun() {
		return emailDryRun;
	}

	public void setEmailDryRun(String emailDryRun) {
		this.emailDryRun = emailDryRun;
	}

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}

	public int getCompress() {
		return compress;
	}

	public void setCompress(int compress) {
		this.compress = compress;
	}

	public int getAutoack() {
		return autoack;
	}

	public void setAutoack(int autoack) {
		this.autoack = autoack;
	}

	public int getSmtp() {
		return smtp;
	}

	public void setSmtp(int smtp) {
		this.smtp = smtp;
	}

	public String getMailsrv() {
		return mailsrv;
	}

	public void setMailsrv(String mailsrv) {
		this.mailsrv = mailsrv;
	}

	public int getReceiptMode() {
		return receiptMode;
	}

	public void setReceiptMode(int receiptMode) {
		this.receiptMode = receiptMode;
	}

	public String getReceiptText() {
		return receiptText;
	}

	public void setReceiptText(String receiptText) {
		this.receiptText = receiptText;
	}

	public String getRetryPattern() {
		return retryPattern;
	}

	public void setRetryPattern(String retryPattern) {
		this.retryPattern = retryPattern;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	/** receiving is allowed: enabled for send and receive (1) or for receive only (3) */
	public boolean isReceiveEnabled() {
		return enabled == 1 || enabled == 3;
	}

	/** receiving is not allowed: disabled (0) or enabled for sending only (2) */
	public boolean isReceiveDisabled() {
		return !isReceiveEnabled();
	}

	public int getStopReceiving() {
		return stopReceiving;
	}

	public void setStopReceiving(int stopReceiving) {
		this.stopReceiving = stopReceiving;
	}

	public int getLegacyMDN() {
		return legacyMDN;
	}

	public void setLegacyMDN(int legacyMDN) {
		this.legacyMDN = legacyMDN;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public int getInterfaceRoot() {
		return interfaceRoot;
	}

	public void setInterfaceRoot(int interfaceRoot) {
		this.interfaceRoot = interfaceRoot;
	}

	public int getCmdOnRecv() {
		return cmdOnRecv;
	}

	public void setCmdOnRecv(int cmdOnRecv) {
		this.cmdOnRecv = cmdOnRecv;
	}

	public int getForceSingleFile() {
		return forceSingleFile;
	}

	public void setForceSingleFile(int forceSingleFile) {
		this.forceSingleFile = forceSingleFile;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public List<PartnerCert> getPartnerCerts() {
		return partnerCerts;
	}

	public void setPartnerCerts(List<PartnerCert> partnerCerts) {
		this.partnerCerts = partnerCerts;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}

	/** where the partner is reached, e.g. "https://as2.example.com:443/as2"; "mailto:" and its address for a mail partner */
	public String getCompleteUrl() {
		// Any nonzero smtp takes precedence over the HTTP settings.
		if (smtp != 0) {
			return "mailto:" + hisid;
		}
		return (usessl != 0 ? "https" : "http") + "://" + server + ":" + portno + (uri == null ? "" : uri);
	}

	/** takes over the six interface flags */
	public void setInterfaceUsage(InterfaceUsage usage) {
		// Copies the six values as they are at call time; later changes to usage are not seen, and
		// a null usage throws NullPointerException.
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

	@Override
	public String dumpObject() {
		final StringBuilder sb = new StringBuilder();
		// The order here must match loadObject column by column. A null text field is appended as
		// the word null, because escape returns null and string concatenation prints it that way.
		sb.append(id + "\t" + escape(pid) + "\t" + escape(master) + "\t" + escape(forward) + "\t" + escape(myid) + "\t" + escape(hisid) + "\t" + useallkeys + "\t" + escape(keyalias) + "\t" + escape(keyalias2) + "\t" + escape(mykeyalias) + "\t" + escape(mykeyalias2) + "\t" + escape(cipher) + "\t" + escape(signAlgo) + "\t" + escape(micAlg) + "\t" + escape(sslCiphers) + "\t" + escape(sslProtocols) + "\t" + usessl + "\t" + escape(mysslkey) + "\t" + usesni + "\t" + escape(sniServerName) + "\t" + purehttp + "\t" + formdata + "\t" + escape(httpuser) + "\t" + escape(httppasswd) + "\t" + escape(server) + "\t" + portno + "\t" + escape(uri) + "\t" + stl + "\t" + ackmode + "\t" + mdntimeout + "\t" + escape(email) + "\t" + escape(emailOSnd) + "\t" + escape(emailORcv) + "\t" + escape(emailOMdnTO) + "\t" + escape(emailDryRun) + "\t" + sign + "\t" + encrypt + "\t" + compress + "\t" + autoack + "\t" + smtp + "\t" + escape(mailsrv) + "\t" + receiptMode + "\t" + escape(receiptText) + "\t" + escape(retryPattern) + "\t" + enabled + "\t" + stopReceiving + "\t" + legacyMDN + "\t" + escape(descr) + "\t" + interfaceRoot + "\t" + cmdOnRecv + "\t" + forceSingleFile + "\t" + escape(custNo) + "\t" + down);
		// An unset version also prints as null. The certificate count tells loadObject how many
		// PartnerCert blocks follow.
		sb.append("\t" + primaryInterfaceUsed + "\t" + secondaryInterfaceUsed + "\t" + primaryRestInterfaceUsed + "\t" + secondaryRestInterfaceUsed + "\t" + tertiaryRestInterfaceUsed + "\t" + quaternaryRestInterfaceUsed + "\t" + version + "\t" + partnerCerts.size());
		for (PartnerCert pc : partnerCerts) {
			// Each PartnerCert adds its own columns to the same line without a length of its own,
			// so loadObject relies on PartnerCert.load to know where each block ends.
			sb.append("\t").append(pc.dumpObject());
		}
		return sb.toString();
	}

	@Override
	public void loadObject(String line) throws LoadObjectException {
		// The limit -1 keeps trailing empty fields, so a line whose last columns are empty still
		// has every column and the indexes stay aligned with dumpObject.
		final String[] s = line.split("\t", -1);
		try {
			// col walks the columns. After the fixed part it is 61 (53 configuration fields, 6
			// flags, version and count), which is where the first PartnerCert block starts.
			int col = 0;
			// Fields are assigned as they are read, so if a later column fails, the object keeps
			// the values read up to that point.
			this.id = Long.parseLong(s[col++]);
			this.pid = unescape(s[col++]);
			this.master = unescape(s[col++]);
			this.forward = unescape(s[col++]);
			this.myid = unescape(s[col++]);
			this.hisid = unescape(s[col++]);
			this.useallkeys = Integer.parseInt(s[col++]);
			this.keyalias = unescape(s[col++]);
			this.keyalias2 = unescape(s[col++]);
			this.mykeyalias = unescape(s[col++]);
			this.mykeyalias2 = unescape(s[col++]);
			this.cipher = unescape(s[col++]);
			this.signAlgo = unescape(s[col++]);
			this.micAlg = unescape(s[col++]);
			this.sslCiphers = unescape(s[col++]);
			this.sslProtocols = unescape(s[col++]);
			this.usessl = Integer.parseInt(s[col++]);
			this.mysslkey = unescape(s[col++]);
			this.usesni = Integer.parseInt(s[col++]);
			this.sniServerName = unescape(s[col++]);
			this.purehttp = Integer.parseInt(s[col++]);
			this.formdata = Integer.parseInt(s[col++]);
			this.httpuser = unescape(s[col++]);
			this.httppasswd = unescape(s[col++]);
			this.server = unescape(s[col++]);
			this.portno = Integer.parseInt(s[col++]);
			this.uri = unescape(s[col++]);
			this.stl = Integer.parseInt(s[col++]);
			this.ackmode = Integer.parseInt(s[col++]);
			this.mdntimeout = Integer.parseInt(s[col++]);
			this.email = unescape(s[col++]);
			this.emailOSnd = unescape(s[col++]);
			this.emailORcv = unescape(s[col++]);
			this.emailOMdnTO = unescape(s[col++]);
			this.emailDryRun = unescape(s[col++]);
			this.sign = Integer.parseInt(s[col++]);
			this.encrypt = Integer.parseInt(s[col++]);
			this.compress = Integer.parseInt(s[col++]);
			this.autoack = Integer.parseInt(s[col++]);
			this.smtp = Integer.parseInt(s[col++]);
			this.mailsrv = unescape(s[col++]);
			this.receiptMode = Integer.parseInt(s[col++]);
			this.receiptText = unescape(s[col++]);
			this.retryPattern = unescape(s[col++]);
			this.enabled = Integer.parseInt(s[col++]);
			this.stopReceiving = Integer.parseInt(s[col++]);
			this.legacyMDN = Integer.parseInt(s[col++]);
			this.descr = unescape(s[col++]);
			this.interfaceRoot = Integer.parseInt(s[col++]);
			this.cmdOnRecv = Integer.parseInt(s[col++]);
			this.forceSingleFile = Integer.parseInt(s[col++]);
			this.custNo = unescape(s[col++]);
			this.down = Integer.parseInt(s[col++]);
			this.primaryInterfaceUsed = Integer.parseInt(s[col++]);
			this.secondaryInterfaceUsed = Integer.parseInt(s[col++]);
			this.primaryRestInterfaceUsed = Integer.parseInt(s[col++]);
			this.secondaryRestInterfaceUsed = Integer.parseInt(s[col++]);
			this.tertiaryRestInterfaceUsed = Integer.parseInt(s[col++]);
			this.quaternaryRestInterfaceUsed = Integer.parseInt(s[col++]);
			this.version = DumpTools.toLong(s[col++]);
			// A negative count behaves like 0: the loop below reads no entries.
			final int certs = Integer.parseInt(s[col++]);
			// A fresh list, so loading twice never appends to the assignments from an earlier
			// load.
			this.partnerCerts = new ArrayList<>();
			for (int i = 0; i < certs; i++) {
				final PartnerCert pc = new PartnerCert();
				// PartnerCert.load reads its columns starting at col and returns the index the
				// next entry starts from.
				col = pc.load(s, col);
				this.partnerCerts.add(pc);
			}
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | LoadException e) {
			// A missing column, a non-numeric number (NumberFormatException is an
			// IllegalArgumentException) or a failing PartnerCert load all surface as
			// LoadObjectException carrying the cause.
			throw new LoadObjectException(e);
		}
	}

	/** the dump is one line of tab-separated fields, so text fields carry their breaks and tabs escaped */
	private static String escape(String s) {
		// The backslash is doubled first, so a literal backslash is not read back as the start of
		// an escape: the text C:\temp is written as C:\\temp and reads back unchanged, while a
		// real tab is written as \t.
		return s == null ? null : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	private String unescape(String s) {
		// nullify turns both the dump's null and an empty field into null, so an empty text or the
		// literal word null both read back as null.
		final String v = nullify(s);
		// A value without any backslash has nothing escaped and is returned as it is, with no
		// copy.
		if (v == null || v.indexOf('\\') < 0) {
			return v;
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			final char c = v.charAt(i);
			// A backslash as the last character has nothing to escape and is kept as it is.
			if (c == '\\' && i + 1 < v.length()) {
				final char e = v.charAt(++i);
				// t, r and n map to tab, CR and LF. Any other character after a backslash is kept
				// alone, so a doubled backslash gives one backslash.
				sb.append(e == 't' ? '\t' : e == 'r' ? '\r' : e == 'n' ? '\n' : e);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int compareTo(DbObject o) {
		// Orders by pid text; String.valueOf makes a null pid compare as the word null. The
		// argument must be a Partner for the cast to succeed.
		return String.valueOf(pid).compareTo(String.valueOf(((Partner) o).pid));
	}

	@Override
	public String toString() {
		// Only the pid, which may be null.
		return pid;
	}
}
