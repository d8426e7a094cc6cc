package de.ei.eas2;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;

/**
 * Creates the test database from the schema file and points the settings at it.
 */
public final class TestDatabase {

	/** the test database; another name (-Deas2.test.db=...) keeps parallel test runs apart */
	public static final String NAME = System.getProperty("eas2.test.db", "eas2_test");

	/** settings of all tests, ';'-separated (-Deas2.test.settings=...), e.g. other ports for parallel test runs */
	static final String SETTINGS = System.getProperty("eas2.test.settings", "").replace(';', '\n');
	/**
	 * The server URL has no database in it; NAME is appended wherever a connection needs the test
	 * database.
	 */
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	/**
	 * Matches "insert" at the start of any line of a statement, in any case, so comment lines
	 * before it in the same chunk do not hide it.
	 */
	private static final Pattern INSERT = Pattern.compile("(?im)^\\s*insert\\s");

	/** the tables were created from the schema file in this JVM */
	private static boolean created;

	private TestDatabase() {
	}

	/**
	 * Creates the test database anew, then makes the settings use it with the given extra lines. The
	 * first call in a JVM creates the tables from the schema file; later calls empty them and insert
	 * the schema's rows again, so that a running server, which polls some tables, never misses one.
	 */
	public static synchronized void create(String... settings) throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement st = c.createStatement()) {
			st.execute("create database if not exists " + NAME + " character set utf8mb4");
			st.execute("use " + NAME);
			// the database itself stays, so that connections of a running server keep it; JaVers'
			// audit tables stay too, as the running server's audit log knows them already
			final List<String> tables = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = '" + NAME
					+ "' and table_type = 'BASE TABLE' and table_name not like 'jv\\_%'")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			if (!created) {
				// The view goes only on the first call, when every table is dropped and the schema
				// builds everything anew; later calls truncate and leave it.
				st.execute("drop view if exists partner_view");
			}
			for (String table : tables) {
				// The first call drops, later calls truncate, so tables a running server polls
				// keep existing between tests.
				st.execute((created ? "truncate table " : "drop table if exists ") + table);
			}
			final String schema = new String(TestDatabase.class.getResourceAsStream("/de/ei/eas2/db/schema.sql").readAllBytes(),
					StandardCharsets.UTF_8);
			// Statements are split at every ';', so the schema file must hold no ';' inside a
			// string or a comment.
			for (String sql : schema.split(";")) {
				// Blank chunks are skipped; after the first call only the insert statements run,
				// refilling the truncated tables.
				if (!sql.isBlank() && (!created || INSERT.matcher(sql).find())) {
					st.execute(sql);
				}
			}
			// Set only after the whole schema has run; an exception leaves it false, so the next
			// call drops and creates again.
			created = true;
		}
		// database.url is always appended, after the caller's lines and the test settings,
		// pointing at NAME on SERVER.
		PropertyReader.setAlternatePropertyStore(new PropertyStore(String.join("\n", settings) + "\n" + SETTINGS + "\ndatabase.url=" + SERVER + NAME + "\n"));
	}

	/** runs a statement on the test database */
	public static void execute(String sql) throws SQLException {
		// Each call opens its own connection to NAME, so create must have run first.
		try (Connection c = DriverManager.getConnection(SERVER + NAME, "root", ""); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}
}
