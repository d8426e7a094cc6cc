/*
 * Runs plain SQL updates on one connection borrowed from ConnectionManager's shared pool; each
 * update commits at once, and close() gives the connection back.
 */
package de.ei.eas2.db.conn;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement for updates on its own pooled connection, in autocommit.
 */
public class ManagedWriteStatement implements Closeable {

	private final Connection connection;
	private final Statement statement;

	ManagedWriteStatement(Connection connection) throws SQLException {
		this.connection = connection;
		this.statement = connection.createStatement();
	}

	public int executeUpdate(String sql) throws SQLException {
		return statement.executeUpdate(sql);
	}

	@Override
	public void close() throws IOException {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			// Released in finally, so a failing statement close still returns the connection to
			// the pool.
			ConnectionManager.release(connection);
		}
	}
}
