/*
 * Holds one assignment of a certificate alias to a partner, with the time it may be used from and
 * a private-key flag. It converts the entry to and from XML export records and tab-separated dump
 * lines. dumpObject and load are a matched pair and must keep the same column order. The XML form
 * carries only partner id, alias, start time and the private-key flag. id and version are excluded
 * from Javers diffs, so entries compare by content rather than by database identity.
 */
package de.ei.eas2.db;

import de.ei.commons.exception.LoadException;
import de.ei.commons.util.DumpTools;
import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.ValueObject;
import org.w3c.dom.Element;

@ValueObject
public class PartnerCert extends DbObject implements XMLExportable, XMLImportable, VersionAware, Serializable {
	static final String PARTNER_CERT_TABLE   = "PARTNER_CERT";
	static final String ID_COLUMN            = "ID";
	static final String PARTNERID_COLUMN     = "PARTNERID";
	static final String KEYALIAS_COLUMN      = "KEYALIAS";
	static final String TOUSEFROM_COLUMN     = "TOUSEFROM";
	static final String PRIVATEKEY_COLUMN    = "PRIVATEKEY";
	static final String VERSION_COLUMN       = "VERSION";

	/**
	 * Generation stamped on exported XML records; loadXmlRecord accepts only records of this
	 * generation or an older one.
	 */
	private static final int     generation          = 1;

    @DiffIgnore
	private Long                id;
	private String              partnerId;
	private String              keyAlias;
	private Timestamp           toUseFrom;
	private boolean             privateKey;
	@DiffIgnore
    @Version
	private Long                version;

	/**
	 * global and primary appear in dump lines, but not in the XML record or in the columns the
	 * JDBC repository reads and writes.
	 */
	private boolean             global;

	private boolean             primary;

	public Long getId() {
		return id;
	}

    public void setId(final Long id) {
        this.id = id;
    }

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(final String pid) {
		this.partnerId = pid;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public Timestamp getToUseFrom() {
		return toUseFrom;
	}

	public void setToUseFrom(Timestamp toUseFrom) {
		this.toUseFrom = toUseFrom;
	}

	public boolean isPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(boolean privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

    @Override
    public void setVersion(Long version) {
        this.version = version;
    }

	@Override
	public Element asXmlElement(XMLOutputDocument doc) {
		Element e = doc.makeRecord(getXmlRecordType(), generation);
		e.appendChild(doc.makeField(PARTNERID_COLUMN, getPartnerId()));
		e.appendChild(doc.makeField(KEYALIAS_COLUMN, getKeyAlias()));
		e.appendChild(doc.makeField(TOUSEFROM_COLUMN, getToUseFrom()));
		e.appendChild(doc.makeField(PRIVATEKEY_COLUMN, isPrivateKey()));
		return e;
	}

	@Override
	public void loadXmlRecord(XMLRecord r) throws XMLInputDocument.ParseException {
		// Older generations are accepted; an import leaves id, version, global and primary
		// unchanged.
		int g = r.getGeneration();
		if (g > generation) 
			throw new XMLInputDocument.ParseException(String.format("%s: export generation too young (%d > %d)", getXmlRecordType(), g, generation));
		partnerId = r.readFieldAsString(PARTNERID_COLUMN);
		keyAlias = r.readFieldAsString(KEYALIAS_COLUMN);
		toUseFrom = r.readFieldAsTimestamp(TOUSEFROM_COLUMN);
		privateKey = r.readFieldAsBoolean(PRIVATEKEY_COLUMN);
	}
	
	@Override
	public String getXmlRecordType() {
		return "partnerCert";
	}

	@Override
	public String dumpObject() {
		// This field order defines the dump line that load reads back: id, partnerId, keyAlias,
		// toUseFrom, privateKey, global, primary, version.
		return id + "\t" + partnerId + "\t" + keyAlias + "\t" + toString(toUseFrom) + "\t" + privateKey
	               + "\t" + global + "\t" + primary + "\t" + getVersion();
	}
	
	private String toString(Timestamp t) {
		if (t == null)
			return null;
		// The single S writes only tenths of a second, in UTC, so 12:30:05.678 becomes 12:30:05.6;
		// timestampOrNull parses the same pattern back.
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
		return fmt.format(t.toInstant().atZone(ZoneId.of("UTC")));
	}

	@Override
	public Timestamp timestampOrNull(String s) {
		// Input that nullify maps to null, or that does not match the dump pattern, yields null
		// rather than an exception, so a malformed time loads as no start time.
		if (nullify(s) == null)
			return null;
        try {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").withZone(ZoneId.of("UTC"));
            return Timestamp.from(Instant.from(fmt.parse(s)));
        } catch (DateTimeParseException e) {
            return null;
        }
	}

	@Override
	public void loadObject(String s) throws LoadObjectException {
		// Too few columns surface as ArrayIndexOutOfBoundsException and a non-numeric version as
		// NumberFormatException, which is an IllegalArgumentException; both are wrapped in
		// LoadObjectException.
		String[] r = s.split("\t");
		try {
			this.load(r, 0);
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | LoadException e) {
			throw new LoadObjectException(e);
		}
	}
	
	/**
	 * Reads eight consecutive columns from col and returns the index after the last one, so a
	 * caller can read further fields from the same row; starting at 0 it returns 8. The boolean
	 * columns read as false for any text other than "true", ignoring case.
	 */
	int load(String[] s, int col) throws LoadException {
		this.id = DumpTools.toLong(s[col++]);
		this.partnerId = nullify(s[col++]);
		this.keyAlias = nullify(s[col++]);
		this.toUseFrom = timestampOrNull(s[col++]);
		this.privateKey = Boolean.parseBoolean(s[col++]);
		this.global = Boolean.parseBoolean(s[col++]);
		this.primary = Boolean.parseBoolean(s[col++]);
        this.version = Long.valueOf(s[col++]);
		return col;
	}
	
	@Override
	public String toString() {
		return getPartnerId() + " - " + getKeyAlias();
	}

    @Override
    public int compareTo(DbObject o) {
        // Orders by partnerId, then keyAlias; the argument must be a PartnerCert, and both objects
        // need non-null partnerId and keyAlias, or the cast or compareTo throws.
        PartnerCert p = (PartnerCert) o;
        int i = this.partnerId.compareTo(p.getPartnerId());
        return i == 0 ? this.keyAlias.compareTo(p.getKeyAlias()) : i;
    }
}
