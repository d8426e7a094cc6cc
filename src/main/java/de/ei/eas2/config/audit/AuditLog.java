package de.ei.eas2.config.audit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.metamodel.clazz.EntityDefinition;
import org.javers.repository.jql.QueryBuilder;
import org.javers.repository.sql.DialectName;
import org.javers.repository.sql.SqlRepositoryBuilder;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;

/**
 * Records who changed which partner or mail server, and how. JaVers compares each stored state
 * with the one before; the history lives in the database (JaVers' own tables, created on first
 * use, which the ADMIN row AUDIT_LOG_IN_PLACE records).
 */
public class AuditLog {

	private static AuditLog instance;

	private final Connection connection;
	private final Javers javers;

	private AuditLog() throws SQLException {
		// The connection is separate from Database's and is held for the singleton's lifetime.
		// JaVers gets this same connection on every call.
		connection = DriverManager.getConnection(PropertyReader.getDbUrl(), PropertyReader.getDbUser(), PropertyReader.getDbPwd());
		// Each JaVers commit is stored at once, since nothing here commits.
		connection.setAutoCommit(true);
		final Database db = new Database();
		// An empty Optional counts as not in place, so JaVers may create its tables.
		final boolean inPlace = db.isAuditLogInPlace().orElse(false);
		javers = JaversBuilder.javers()
				.registerJaversRepository(SqlRepositoryBuilder.sqlRepository()
						.withConnectionProvider(() -> connection)
						.withDialect(DialectName.MYSQL)
						.withSchemaManagementEnabled(!inPlace)
						.build())
				.registerEntity(new EntityDefinition(Partner.class, "pid"))
				.registerEntity(new EntityDefinition(MailSrv.class, "sid"))
				.build();
		if (!inPlace) {
			// Marked only after build, so the tables exist before later starts skip schema
			// management.
			db.setAuditLogInPlace();
		}
	}

	/**
	 * Concurrent admin commands build at most one instance and one connection. A failed build
	 * leaves instance null, so the next call tries again.
	 */
	public static synchronized AuditLog getInstance() throws SQLException {
		if (instance == null) {
			instance = new AuditLog();
		}
		return instance;
	}

	/**
	 * Records the current state of a partner or mail server as changed by the user.
	 */
	public synchronized void logChangedObject(String user, Object changed, String id) {
		// The id is also stored as commit property "id". All calls share one connection under the
		// instance lock.
		javers.commit(user, changed, Map.of("id", id));
	}

	/**
	 * The changes of one partner or mail server, newest first, with who made them and when.
	 */
	public synchronized String getAuditLog(Class<?> type, String id) {
		return javers.findChanges(QueryBuilder.byInstanceId(id, type).build()).prettyPrint();
	}
}
