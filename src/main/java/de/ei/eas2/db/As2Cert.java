/*
 * Carries one AS2CERT row: the alias and descriptive columns, the raw keystore bytes and a parsed
 * certificate object, plus a version that can only be set through VersionAware.
 */
package de.ei.eas2.db;

import de.ei.eas2.crypt.Eas2Cert;

/**
 * An AS2 certificate with its JKS keystore (table AS2CERT).
 */
public class As2Cert implements VersionAware {

	private String alias;
	private String name;
	private int priv;
	private int dflt1;
	private int dflt2;
	private String emailOCert;
	private String commentCert;
	/**
	 * The serialized keystore as stored; getKeyStore and setKeyStore pass this very array, not a
	 * copy.
	 */
	private byte[] keyStore;
	private Eas2Cert cert;
	/**
	 * There is no setter: keep the name id, since Identifier.ID_FIELD_FILTER finds the field by
	 * that name to set it by reflection.
	 */
	private Long id;
	@Version
	private Long version;

	public Long getId() {
		return id;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}

	public boolean hasKeyStore() {
		// A null array and a zero-length one both count as no keystore.
		return keyStore != null && keyStore.length > 0;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriv() {
		return priv;
	}

	public void setPriv(int priv) {
		this.priv = priv;
	}

	public int getDflt1() {
		return dflt1;
	}

	public void setDflt1(int dflt1) {
		this.dflt1 = dflt1;
	}

	public int getDflt2() {
		return dflt2;
	}

	public void setDflt2(int dflt2) {
		this.dflt2 = dflt2;
	}

	public String getEmailOCert() {
		return emailOCert;
	}

	public void setEmailOCert(String emailOCert) {
		this.emailOCert = emailOCert;
	}

	public String getCommentCert() {
		return commentCert;
	}

	public void setCommentCert(String commentCert) {
		this.commentCert = commentCert;
	}

	public byte[] getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(byte[] keyStore) {
		this.keyStore = keyStore;
	}

	public Eas2Cert getCert() {
		return cert;
	}

	public void setCert(Eas2Cert cert) {
		this.cert = cert;
	}
}
