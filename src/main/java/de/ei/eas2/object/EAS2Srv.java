package de.ei.eas2.object;

/**
 * An EAS2 server as the admin GUI reaches it: the host and port of its config-command listener,
 * the config password and a description.
 */
public class EAS2Srv {

	/**
	 * A plain bean: the strings stay null and the port 0 until they are set; no setter checks its
	 * value.
	 */
	private String host;
	private int port;
	private String passwd;
	private String descr;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
}
