package de.ei.eas2.db;

import java.util.Optional;

/**
 * A stored PGP key ring collection (table PGPKEYRING); its ID is given by the application.
 */
public class PgpKeyRingCollectionStore implements VersionAware {

	private Long id;
	private byte[] keyRing;
	@Version
	private Long version;

	public PgpKeyRingCollectionStore(byte[] keyRing) {
		this.keyRing = keyRing;
	}

	/**
	 * The key ring stays null.
	 */
	public PgpKeyRingCollectionStore(long id) {
		this.id = id;
	}

	/**
	 * Empty for an object built from key ring bytes, as no setter assigns the ID.
	 */
	public Optional<Long> getId() {
		return Optional.ofNullable(id);
	}

	public byte[] getKeyRing() {
		return keyRing;
	}

	public void setKeyRing(byte[] keyRing) {
		this.keyRing = keyRing;
	}

	@Override
	public void setVersion(Long version) {
		this.version = version;
	}
}
