package de.ei.eas2.db;

import java.sql.Timestamp;
import java.util.Optional;

/**
 * One running AS2 server node, known by its address and HTTP port (table AS2SERVER).
 */
public class As2Server {

	/** state of a server node */
	public enum Status {
		RUNNING, STOPPED;

		/** the status of a STATUS column, null for none */
		public static Status status(String name) {
			// valueOf throws IllegalArgumentException for any text other than RUNNING or STOPPED,
			// including different case.
			return name == null ? null : valueOf(name);
		}
	}

	private final long id;
	private final String ip;
	private final int port;
	private String name;
	private Status status;
	private Timestamp lastUpdate;
	private int healthCheckPort;

	public As2Server(long id, String ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	public Optional<Long> getId() {
		// The id is a primitive, so this Optional is never empty.
		return Optional.of(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getHealthCheckPort() {
		return healthCheckPort;
	}

	public void setHealthCheckPort(int healthCheckPort) {
		this.healthCheckPort = healthCheckPort;
	}
}
