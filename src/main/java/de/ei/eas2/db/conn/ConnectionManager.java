package de.ei.eas2.db.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.PropertyReader;

/**
 * Hands out statements on pooled JDBC connections built from the database.* settings.
 * The pool is shared by all instances and threads; every statement holds its own connection
 * until it is closed, and every connection runs in autocommit.
 */
public class ConnectionManager {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

	/** idle connections, shared by all instances */
	private static final ConcurrentLinkedDeque<Connection> pool = new ConcurrentLinkedDeque<>();

	/**
	 * Only checks that a URL is configured; no connection is opened here.
	 */
	public ConnectionManager() throws SQLException {
		if (PropertyReader.getDbUrl() == null) {
			throw new SQLException("no database.url configured");
		}
	}

	public static boolean isHSQLDB() {
		final String url = PropertyReader.getDbUrl();
		return url != null && url.startsWith("jdbc:hsqldb:");
	}

	public static boolean isMySQL() {
		final String url = PropertyReader.getDbUrl();
		return url != null && (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:"));
	}

	/** takes an idle connection from the pool or opens a new one */
	static Connection borrow() throws SQLException {
		Connection c;
		// Connections returned last are taken first. One that fails isValid within 2 seconds is
		// closed and the next is tried.
		while ((c = pool.pollFirst()) != null) {
			if (c.isValid(2)) {
				return c;
			}
			close(c);
		}
		// A new connection is opened only when no pooled one passed the check.
		String url = PropertyReader.getDbUrl();
		final String options = PropertyReader.getMySqlDriverOptions();
		if (isMySQL() && options != null && !options.isBlank()) {
			url += (url.contains("?") ? "&" : "?") + options;
		}
		c = DriverManager.getConnection(url, PropertyReader.getDbUser(), PropertyReader.getDbPwd());
		c.setAutoCommit(true);
		if (PropertyReader.isDebugConnectionPool()) {
			logger.debug("opened database connection, {} idle", pool.size());
		}
		return c;
	}

	/** puts a connection back into the pool */
	static void release(Connection c) {
		// ConcurrentLinkedDeque rejects null with a NullPointerException, so a null connection is
		// just not pooled.
		if (c != null) {
			// Put at the front, so the next borrow reuses it first and rarely used connections
			// sink to the back.
			pool.offerFirst(c);
		}
	}

	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			logger.debug("closing database connection failed", e);
		}
	}

	public ManagedReadStatement createReadStatement() throws SQLException {
		return new ManagedReadStatement(borrow());
	}

	public ManagedWriteStatement createWriteStatement() throws SQLException {
		return new ManagedWriteStatement(borrow());
	}

	public ManagedPreparedStatement createPreparedStatement(String sql) throws SQLException {
		return new ManagedPreparedStatement(borrow(), sql);
	}

	/**
	 * compress HSQL tables
	 */
	public void dbCompact() throws SQLException {
		try (ManagedWriteStatement st = createWriteStatement()) {
			st.executeUpdate("CHECKPOINT DEFRAG");
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Shuts the HSQL database down, or closes the pooled connections of any other database.
	 *
	 * @return 1 when done, 0 on error
	 */
	public int dbShutdown() throws SQLException {
		// SHUTDOWN runs on a borrowed connection, which goes back to the pool and is closed by the
		// loop below with the others.
		if (isHSQLDB()) {
			try (ManagedWriteStatement st = createWriteStatement()) {
				st.executeUpdate("SHUTDOWN");
			} catch (java.io.IOException e) {
				return 0;
			}
		}
		Connection c;
		while ((c = pool.pollFirst()) != null) {
			close(c);
		}
		return 1;
	}
}
