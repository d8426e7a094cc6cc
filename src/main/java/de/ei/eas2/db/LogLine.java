/*
 * Mutable holder for one LOG row, with its creation time kept as text rather than as a Timestamp.
 */
package de.ei.eas2.db;

/**
 * One line of the database log (table LOG).
 */
public class LogLine {

	private long id;
	/**
	 * Level, process and thread can only be set here; no getter reads them back.
	 */
	private int level;
	private long tid;
	private String process;
	private String thread;
	/**
	 * Stored as given; no parsing or format check happens here.
	 */
	private String created;
	private String text;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
