/*
 * Runs queries on one connection taken from ConnectionManager's shared pool; the caller must close
 * it to give that connection back for the next borrower.
 */
package de.ei.eas2.db.conn;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement for queries on its own pooled connection; its result sets stay open until close().
 */
public class ManagedReadStatement implements Closeable {

	private final Connection connection;
	private final Statement statement;

	ManagedReadStatement(Connection connection) throws SQLException {
		this.connection = connection;
		this.statement = connection.createStatement();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return statement.executeQuery(sql);
	}

	@Override
	public void close() throws IOException {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			// In finally, so the connection goes back to the pool even when closing the statement
			// throws; the IOException still reaches the caller.
			ConnectionManager.release(connection);
		}
	}
}
