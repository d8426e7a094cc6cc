/*
 * Mutable holder for one MULTIFILE row describing one file of a multi-file message: its
 * transaction id, names, content type and id, size and checksum.
 */
package de.ei.eas2.db;

import java.nio.file.Path;

/**
 * One file of a received multi-file message (table MULTIFILE).
 */
public class Multifile implements ChecksumAware {

	private long id;
	private long tid;
	private String name;
	private String contType;
	private String contId;
	private String as2name;
	private long size;
	/**
	 * Filled through ChecksumAware, so code that computes checksums can set the algorithm and
	 * digest without knowing this class.
	 */
	private String checksumAlgorithm;
	private String checksumDigest;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the file's path as its name */
	public void setName(Path name) {
		// A null path gives a null name; any other path becomes its Path.toString text. A bare
		// setName(null) does not compile because it matches both overloads, so cast it to String
		// or Path.
		this.name = name == null ? null : name.toString();
	}

	public String getContType() {
		return contType;
	}

	public void setContType(String contType) {
		this.contType = contType;
	}

	public String getContId() {
		return contId;
	}

	public void setContId(String contId) {
		this.contId = contId;
	}

	public String getAs2name() {
		return as2name;
	}

	public void setAs2name(String as2name) {
		this.as2name = as2name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getChecksumAlgorithm() {
		return checksumAlgorithm;
	}

	@Override
	public void setChecksumAlgorithm(String checksumAlgorithm) {
		this.checksumAlgorithm = checksumAlgorithm;
	}

	public String getChecksumDigest() {
		return checksumDigest;
	}

	@Override
	public void setChecksumDigest(String checksumDigest) {
		this.checksumDigest = checksumDigest;
	}
}
