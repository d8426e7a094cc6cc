/*
 * Checks ConnectionManager against the test database, created once for the whole class. It covers
 * the schema version row, the database type flags, generated ids and duplicate-key errors on
 * insert, and a read and a write statement open at the same time.
 */
package de.ei.eas2.db.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestDatabase;

class ConnectionManagerTest {

	@BeforeAll
	static void createDatabase() throws Exception {
		TestDatabase.create();
	}

	@Test
	void startConnectionReadsSchemaVersion() throws Exception {
		try (ManagedReadStatement st = new ConnectionManager().createReadStatement();
				ResultSet rs = st.executeQuery("select AVALUE from ADMIN where AKEY = 'VERSION'")) {
			assertTrue(rs.next());
			// The expected value must match the ADMIN row that the schema file inserts.
			assertEquals("9.16.0", rs.getString(1));
		}
		assertTrue(ConnectionManager.isMySQL());
		assertFalse(ConnectionManager.isHSQLDB());
	}

	@Test
	void insertAnswersGeneratedIdAndDuplicatesPassUnwrapped() throws Exception {
		final ConnectionManager cm = new ConnectionManager();
		try (ManagedPreparedStatement pst = cm.createPreparedStatement("insert into MAILSRV (SID, HOST) values (?, ?)")) {
			pst.setString(1, "first");
			// HOST is given as null through setObject, so inserting with a null value is exercised
			// too.
			pst.setObject(2, null);
			final Long first = pst.executeInsertForGeneratedId();
			pst.setString(1, "second");
			assertNotEquals(first, pst.executeInsertForGeneratedId());
			pst.setString(1, "first");
			// Reusing the SID first breaks its unique key, and the driver's
			// SQLIntegrityConstraintViolationException must reach the caller directly.
			assertThrows(SQLIntegrityConstraintViolationException.class, pst::executeInsertForGeneratedId);
		}
		// two statements open at once, each on its own connection
		try (ManagedReadStatement read = cm.createReadStatement(); ResultSet rs = read.executeQuery("select SID from MAILSRV");
				ManagedWriteStatement write = cm.createWriteStatement()) {
			while (rs.next()) {
				// Each update must change exactly one row while the read's result set is still
				// being iterated.
				assertEquals(1, write.executeUpdate("update MAILSRV set DESCR = 'x' where SID = '" + rs.getString(1) + "'"));
			}
		}
	}
}
