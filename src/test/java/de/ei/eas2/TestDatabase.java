package de.ei.eas2;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.db.conn.ConnectionManager;

/**
 * Creates the test database from the schema file and points the settings at it.
 */
public final class TestDatabase {

	public static final String NAME = "eas2_test";
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	private TestDatabase() {
	}

	/** drops and creates the test database, then makes the settings use it with the given extra lines */
	public static void create(String... settings) throws Exception {
		// pooled connections of an earlier test would point at the dropped database
		new ConnectionManager().dbShutdown();
		try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement st = c.createStatement()) {
			st.execute("drop database if exists " + NAME);
			st.execute("create database " + NAME + " character set utf8mb4");
			st.execute("use " + NAME);
			final String schema = new String(TestDatabase.class.getResourceAsStream("/de/ei/eas2/db/schema.sql").readAllBytes(),
					StandardCharsets.UTF_8);
			for (String sql : schema.split(";")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		}
		PropertyReader.setAlternatePropertyStore(new PropertyStore(String.join("\n", settings) + "\ndatabase.url=" + SERVER + NAME + "\n"));
	}

	/** runs a statement on the test database */
	public static void execute(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(SERVER + NAME, "root", ""); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}
}
