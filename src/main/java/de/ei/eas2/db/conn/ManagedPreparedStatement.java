package de.ei.eas2.db.conn;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A prepared statement on its own pooled connection, in autocommit; prepared so that the
 * generated key of an insert can be read back.
 */
public class ManagedPreparedStatement implements Closeable {

	private final Connection connection;
	private final PreparedStatement statement;

	ManagedPreparedStatement(Connection connection, String sql) throws SQLException {
		this.connection = connection;
		// Every statement asks for generated keys, also one that never inserts, so that
		// executeInsertForGeneratedId can read the key back.
		this.statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	public void setString(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	/** the connection speaks UTF-8, so this is a plain string parameter */
	public void setUtf8String(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
	}

	public void setLong(int index, long value) throws SQLException {
		statement.setLong(index, value);
	}

	public void setBigDecimal(int index, BigDecimal value) throws SQLException {
		statement.setBigDecimal(index, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		statement.setTimestamp(index, value);
	}

	public void setObject(int index, Object value) throws SQLException {
		if (value == null) {
			// setNull needs a SQL type. Types.NULL is passed because the column type is not known
			// here.
			statement.setNull(index, Types.NULL);
		} else {
			statement.setObject(index, value);
		}
	}

	public void setByteArray(int index, byte[] value) throws SQLException {
		statement.setBytes(index, value);
	}

	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/**
	 * Runs an insert and answers the key that the database generated for it, or null.
	 */
	public Long executeInsertForGeneratedId() throws SQLException {
		statement.executeUpdate();
		try (ResultSet rs = statement.getGeneratedKeys()) {
			// Only the first column of the first generated row is read. An insert that generated
			// no key answers null.
			return rs.next() ? rs.getLong(1) : null;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			// This is in finally so that the connection goes back to the pool even when closing
			// the statement throws.
			ConnectionManager.release(connection);
		}
	}
}
