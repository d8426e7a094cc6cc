/*
 * Maps the server's relational tables to and from domain objects through one static
 * ConnectionManager that every instance shares. The tables cover AS2 servers, id counters,
 * partners with their certificates and status rows, transactions with multifiles and MDN messages,
 * log lines, client certificates, PGP key rings and mail servers. Queries either embed values
 * quoted by makeSqlString or bind them on prepared statements. Many lookup and runtime failures
 * end in Eas2Thread.doPanicShutdown, while administrative partner, certificate and mail-server
 * writes throw SQLException to the caller. Versioned rows are updated only where VERSION is at
 * most the caller's and receive that version plus one. The iterator classes run a count and then a
 * select, and the caller must close them.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.Bool;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ManagedPreparedStatement;
import de.ei.eas2.db.conn.ManagedReadStatement;
import de.ei.eas2.db.conn.ManagedWriteStatement;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.in.RestReceiveChannel;
import de.ei.eas2.threads.Eas2Thread;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Database {
	private static final Logger logger = LoggerFactory.getLogger(Database.class);
	/**
	 * Names of the six interface-usage flag columns that PARTNER and TRANSACTION share.
	 * addPartner, updPartner, writeTransaction, updateTransaction and resultSetToInterfaceUsage
	 * all use these constants, so renaming a column here renames it in every one of those
	 * statements.
	 */
	static final String QUATERNARY_REST_USED_COLUMN = "QUATERNARY_REST_USED";
	static final String TERTIARY_REST_USED_COLUMN = "TERTIARY_REST_USED";
	static final String SECONDARY_REST_USED_COLUMN = "SECONDARY_REST_USED";
	static final String PRIMARY_REST_USED_COLUMN = "PRIMARY_REST_USED";
	static final String SECONDARY_USED_COLUMN = "SECONDARY_USED";
	static final String PRIMARY_USED_COLUMN = "PRIMARY_USED";
    /**
     * Vendor error code checked in writeLogEntry. When an insert fails with this code, the log
     * text is replaced by a short placeholder and the insert is tried again.
     */
    private static final int ENCODING_ERROR = 1366;
    /**
     * Matches any five-character SQLSTATE of class 23, the integrity-constraint class of the SQL
     * standard, such as "23000" or "23505". Only violations whose state matches this pattern are
     * turned into DuplicateKeyException.
     */
    private static final String UNIQUE_CONSTRAINT_SQL_STATE_PATTERN = "23[0-9]{3,3}";
	/**
	 * Must equal the AVALUE stored under AKEY 'VERSION' in ADMIN, otherwise the constructor shuts
	 * the process down. On HSQLDB the comparison always passes because getDBVersion returns this
	 * constant there.
	 */
	private static final String schemaVersion = "9.16.0";
	/**
	 * One queue of pending delivery-report transactions per used-field name, created lazily by
	 * getNextFinishedRestTransactionWithDeliveryReport. Access to the map is synchronized on the
	 * map itself, and each refill is synchronized on its queue. This is an instance field, so
	 * separate Database objects keep separate queues.
	 */
	private final Map<String, Queue<Transaction>> nextFinishedRestTransactionsWithDeliveryReport = new HashMap<>();

	public static String getSchemaVersion() {
		return schemaVersion;
	}
	/**
	 * Static cache of the stored schema version. Once it is set, every later constructor returns
	 * early, so the ADMIN lookup and the version comparison run only on the first construction in
	 * the process.
	 */
	private static String dbVersion = null;
	private static final String schemaGeneration = "37";
	public static String getSchemaGeneration(){
		return schemaGeneration;
	}

	/**
	 * Shared by every Database instance and by the inner iterators. The first constructor call
	 * creates it, and this class never reassigns it after that.
	 */
	protected static ConnectionManager conn = null;
	
	/**
	 * Read from PropertyReader at construction. It switches partner lookup, default certificate
	 * resolution and certificate listing to the Connect behaviour.
	 */
	protected boolean isConnectVersion = false;

	/**
	 * Profile id used in the Connect single-provider modes, where partner lookups are redirected
	 * to this one profile.
	 */
	protected String partnerCcPid = null;

	/**
	 * Sets the per-instance edition flag and provider profile, then creates the shared connection
	 * manager if needed, and finally checks the schema version once per process. A version
	 * mismatch is thrown as SQLException so that the same catch hands it to
	 * Eas2Thread.doPanicShutdown.
	 */
	public Database() {
		try {
			this.isConnectVersion = PropertyReader.isConnectVersion();
			this.partnerCcPid = eas2s.getPartnerCcPid();
			if (conn == null) {
				conn = new ConnectionManager();
			}
			if (dbVersion != null) {
				return;
			}
				dbVersion = getDBVersion();
				if (!schemaVersion.equals(dbVersion)) {
					throw new SQLException("database schema version is not matching - expected schema version: " + schemaVersion + " - "
							+ "found DB Version: " + dbVersion);
				}
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Read the ADMIN table and lookup the true DB Version
	 *
	 * @return version number of DB
	 */
	private String getDBVersion() {
		// HSQLDB has no version row to read. Returning the expected constant lets the
		// constructor's comparison pass.
		if(ConnectionManager.isHSQLDB()){
			return schemaVersion;
		}
		// Stays "unknown" when ADMIN has no VERSION row. That value cannot equal schemaVersion, so
		// the constructor then triggers the shutdown.
		String res = "unknown";
		final String cmd = "select AVALUE from ADMIN where AKEY = 'VERSION'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					res = rs.getString(1);
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return res;
	}

	/**
	 * Has three outcomes. On HSQLDB it returns empty without a query. Otherwise it returns the
	 * stored text as a Boolean, where Boolean.valueOf turns anything other than a case-insensitive
	 * "true" into false. If the row is absent it returns FALSE.
	 */
	public Optional<Boolean> isAuditLogInPlace() {
		if(ConnectionManager.isHSQLDB()){
			return Optional.empty();
		}
		final String cmd = "select AVALUE from ADMIN where AKEY = 'AUDIT_LOG_IN_PLACE'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					return Optional.of(Boolean.valueOf(rs.getString(1)));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return Optional.of(Boolean.FALSE);
	}

	/**
	 * Inserts the AUDIT_LOG_IN_PLACE row with the value 'TRUE'. It does nothing on HSQLDB, which
	 * matches isAuditLogInPlace returning empty there.
	 */
	public void setAuditLogInPlace() {
		if (ConnectionManager.isHSQLDB()) {
			return;
		}
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "insert into ADMIN values ('AUDIT_LOG_IN_PLACE','TRUE')";
			st.executeUpdate(cmd);
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Works as get-or-create by IP and port. The row is inserted without an id and then read back,
	 * so the returned object carries the id the database assigned. The IllegalArgumentException is
	 * thrown only when the read after the insert still finds nothing.
	 */
	public final As2Server createOrGetServer(final String ip, int port) {
		As2Server as2Server = getAs2Server(ip, port);
		if(as2Server != null){
			return as2Server;
		}else {
			createAs2Server(ip, port);
			as2Server = getAs2Server(ip, port);
			if(as2Server == null){
				throw new IllegalArgumentException("ServerId should not ne empty.");
			}
			return as2Server;
		}
	}

	private void createAs2Server(String ip, int port) {
		String cmd = "insert into AS2SERVER (IP, PORT) values (?, ?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, ip);
			pst.setInt(2, port);
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Sets LASTUPDATE to the current local time on every call. A null status is stored as NULL,
	 * otherwise the enum constant's name. A server without an id raises IllegalArgumentException;
	 * that type is not caught here, so it reaches the caller instead of the panic shutdown.
	 */
	public final void updServer(final As2Server as2Server) {
		String cmd = "update AS2SERVER set LASTUPDATE = ?, NAME = ?, STATUS = ?, HEALTHCHECKPORT = ? where ID = ? ";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setObject(1, Timestamp.valueOf(LocalDateTime.now()));
			pst.setString(2, as2Server.getName());
			pst.setString(3, as2Server.getStatus() != null ? as2Server.getStatus().name() : null);
			pst.setInt(4, as2Server.getHealthCheckPort());
			pst.setLong(5, as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is eequired")));
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Returns the number of TRANSACTION rows assigned to the server, or 0 when the count query
	 * returns no row.
	 */
	public final long countTransactionsForServer(final Long serverId) {
		String countQuery = String.format("select count(*) from TRANSACTION where SERVER_ID = %s", serverId);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(countQuery)) {
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return 0;
	}

	/**
	 * Reassigns every transaction of sourceId to targetId in one statement. Errors are thrown to
	 * the caller instead of triggering the panic shutdown.
	 */
	public void moveTransactions(final Long sourceId, final Long targetId) throws IOException, SQLException {
		String cmd = "update TRANSACTION set SERVER_ID = ? where SERVER_ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setObject(1, targetId);
			pst.setObject(2, sourceId);
			pst.executeUpdate();
		}
	}

	/**
	 * Deletes only the AS2SERVER row. Transactions that still point at this id are not touched
	 * here; moveTransactions reassigns them.
	 */
	public void deleteAS2Server(final Long serverId) throws SQLException, IOException {
		String cmd = "delete from AS2SERVER where ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setObject(1, serverId);
			pst.executeUpdate();
		}
	}

	/**
	 * Returns null when no row matches. The requested port is passed to the copy step so that a
	 * missing health-check port can fall back to it.
	 */
	private As2Server getAs2Server(final String ip, int port){
		String cmd = "select ID,IP,PORT,LASTUPDATE,STATUS,NAME,HEALTHCHECKPORT from AS2SERVER where IP =" + makeSqlString(ip) + " and port = " + port;
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if(rs.next()){
					return copyResultSetToAs2Server(port, rs);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	/**
	 * Reads columns by position, so the select in getAs2Server must keep the order ID, IP, PORT,
	 * LASTUPDATE, STATUS, NAME, HEALTHCHECKPORT. HEALTHCHECKPORT is read as an object so that NULL
	 * can be told apart from 0. For example, a row for port 4080 with a NULL health-check port
	 * yields a server whose health-check port is 4080.
	 */
	private static As2Server copyResultSetToAs2Server(int port, ResultSet rs) throws SQLException {
		As2Server server = new As2Server(rs.getLong(1), rs.getString(2), rs.getInt(3));
		int i = 4;
		server.setLastUpdate(rs.getTimestamp(i++));
		server.setStatus(As2Server.Status.status(rs.getString(i++)));
		server.setName(rs.getString(i++));
		final Number healthCheckPort = (Number) rs.getObject(i++);
		server.setHealthCheckPort(healthCheckPort != null ? healthCheckPort.intValue() : port);
		return server;
	}

	/**
	 * Static, so all Database instances in one JVM share it. It serializes the
	 * read-increment-write sequence in getNextDocId, but only within this process.
	 */
	private static final Object docIdLock = new Object();
	/**
	 * counter to make DocId unique.
	 *
	 * @return
	 */
	public String getNextDocId(long as2ServerId) {
		// Reading, incrementing and writing the counter happen under one lock, so two threads in
		// this process cannot get the same value. The first call for a server inserts a row
		// holding 0 and returns the formatted 1.
		synchronized (docIdLock) {
			BigDecimal docId = getCurrentDocId(as2ServerId);
			if (docId == null) {
				docId = BigDecimal.valueOf(0L);
				initializeDocId(as2ServerId, docId);
			}
			// For example, a stored 41 becomes 42, 42 is written back, and 42 is then formatted.
			docId = docId.add(BigDecimal.valueOf(1));
			updateDocId(as2ServerId, docId);
			return formatDocId(docId);
		}
	}

	/**
	 * Null means the server has no EXT_DOC_ID row yet; getNextDocId reacts by inserting one that
	 * starts at 0.
	 */
	private BigDecimal getCurrentDocId(long as2ServerId) {
		final String sqlSelect = "select DOC_ID from EXT_DOC_ID where AS2SERVER_ID = "+as2ServerId;
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlSelect)) {
				if (rs.next()) {
					return rs.getBigDecimal(1);
				}
			}

		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	private void initializeDocId(long as2ServerId, BigDecimal docId) {
		final String sqlInsert = "insert into EXT_DOC_ID (AS2SERVER_ID, DOC_ID) values (?, ?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sqlInsert)) {
			pst.setLong(1, as2ServerId);
			pst.setBigDecimal(2, docId);
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	private void updateDocId(long as2ServerId, BigDecimal docId) {
		final String sqUpdate = "update EXT_DOC_ID set DOC_ID = ? where AS2SERVER_ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sqUpdate)) {
			pst.setBigDecimal(1, docId);
			pst.setLong(2, as2ServerId);
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Both values are read once, when the class loads. formatDocId derives the zero-padding width
	 * from the prefix length.
	 */
	private static final String docIdPrefix	= PropertyReader.getDocIdPrefix();
	private static final String docIdSysId = PropertyReader.getDocIdSysId();

	/**
	 * Builds "D", then the prefix, then the counter zero-padded so that prefix and number together
	 * fill 16 characters, then "@" and the system id. For example, a two-character prefix "AB"
	 * leaves width 14, so counter 42 becomes "DAB00000000000042@" followed by the system id. The
	 * %.0f conversion prints the BigDecimal without fraction digits.
	 */
	private String formatDocId(BigDecimal docId) {
		int prefixLen = docIdPrefix.length();
		int numberLen = 16-prefixLen;
		return String.format("D%s%0"+numberLen+".0f@%s", docIdPrefix, docId, docIdSysId);
	}

	/**
	 * Kept separate from docIdLock, so document-id and incident-id requests never wait on each
	 * other.
	 */
	private static final Object incidentIdLock = new Object();

	/**
	 * counter to make IncidentId unique.
	 * @param as2ServerId
	 * @return
	 */
	public long getNextIncidentId(Long as2ServerId) {
		// A null server id is counted under server 0, so all callers without a server share one
		// incident counter. For example, the first such call inserts 0 and returns 1, and the next
		// returns 2.
		long srvId = 0;
		if(as2ServerId != null) {
			srvId = as2ServerId;
		}
		synchronized (incidentIdLock) {
			BigDecimal incidentId = getCurrentIncidentId(srvId);
			if (incidentId == null) {
				incidentId = BigDecimal.valueOf(0L);
				initializeIncidentId(srvId, incidentId);
			}
			incidentId = incidentId.add(BigDecimal.valueOf(1));
			updateIncidentId(srvId, incidentId);
			// The counter grows in whole steps from 0, so longValue returns the exact count.
			return incidentId.longValue();
		}
	}

	private BigDecimal getCurrentIncidentId(long as2ServerId) {
		final String sqlSelect = "select INCIDENT_ID from INCIDENT_ID where AS2SERVER_ID = "+as2ServerId;
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlSelect)) {
				if (rs.next()) {
					return rs.getBigDecimal(1);
				}
			}

		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	private void initializeIncidentId(long as2ServerId, BigDecimal incidentId) {
		final String sqlInsert = "insert into INCIDENT_ID (AS2SERVER_ID, INCIDENT_ID) values (?, ?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sqlInsert)) {
			pst.setLong(1, as2ServerId);
			pst.setBigDecimal(2, incidentId);
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	private void updateIncidentId(long as2ServerId, BigDecimal incidentId) {
		final String sqUpdate = "update INCIDENT_ID set INCIDENT_ID = ? where AS2SERVER_ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sqUpdate)) {
			pst.setBigDecimal(1, incidentId);
			pst.setLong(2, as2ServerId);
			pst.executeUpdate();
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	final private static String condition0 ="DONE = '0' and DIR = 'S' and STATUS = '7'";
	final private static String condition1 ="ERROR = '1' and DONE = '0' and DIR = 'S' and not STATUS = '6'";
	final private static String condition2 ="MDNERROR = '1' and MDNDONE = '0' and DIR = 'R'";

	/**
	 * Appends one command text. getFirstCommandFromCommandQueue reads by ascending ID, so commands
	 * come out in the order of their IDs.
	 */
	public void addCommandToCommandQueue(String command){
		final String sql = "insert into CMD_QUEUE (CMD) values (?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sql)) {
			pst.setString(1, command);
			pst.executeUpdate();
		}catch (IOException|SQLException e){
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Deletes by command text, not by ID, so every queued copy of the same text is removed at
	 * once.
	 */
	public void removeCommandFromCommandQueue(String command){
		final String sql = "delete from CMD_QUEUE where CMD = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(sql)) {
			pst.setString(1, command);
			pst.executeUpdate();
		}catch (IOException|SQLException e){
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Returns null when the queue is empty. The row stays in the table until
	 * removeCommandFromCommandQueue deletes it.
	 */
	public String getFirstCommandFromCommandQueue(){
		final String sqlSelect = "select ID,CMD from CMD_QUEUE order by ID asc";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlSelect)) {
				if (rs.next()) {
					return rs.getString("CMD");
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	/**
	 * compress HSQL tables
	 * 
	 * @return status for user interface
	 */

	public static String compact() {
		// Returns "NON-HSQLDB" without touching the database on any other engine. Otherwise it
		// builds its own ConnectionManager instead of using the shared one, so no Database
		// instance is needed. The result is "DONE" or the exception message.
		if (!ConnectionManager.isHSQLDB()) {
			return "NON-HSQLDB";
		}
		try {
			ConnectionManager cm = new ConnectionManager();
			cm.dbCompact();
			return "DONE";
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/**
	 * Database.shutdown, done from outside the db server process.
	 * 
	 * @return result of the shutdown, 0 on error
	 */
	public static int shutdown() {
		// Also builds a fresh ConnectionManager. Any SQLException becomes the 0 result.
		try {
			ConnectionManager cm = new ConnectionManager();
			return cm.dbShutdown();
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * A count query always returns one row, holding 0 for an empty table. An empty result set is
	 * therefore treated as a failure and ends in the panic shutdown.
	 */
	public int getCurrentPartnerCount() {
		int size = 0;
		String query = "select count(PID) from PARTNER";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if (rs.next()) {
					size = rs.getInt(1);
				} else {
					throw new SQLException("select count failed");
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return size;
	}

	/**
	 * A separate count query sizes the array before the select runs. The loop stops at that size,
	 * so rows inserted in between are not returned. If rows are deleted in between, the trailing
	 * entries stay null.
	 */
	public String[] listPartners() {
		String[] res = null;
		int size = getCurrentPartnerCount();
		res = new String[size];
		String query = "select PID from PARTNER";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				int i = 0;
				while (i < size && rs.next()) {
					res[i++] = rs.getString(1);
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return res;
	}

	/**
	 * list partner profile ids with exact customer number matching. Default
	 * (if customerNumber is blank) lists all profile ids.
	 *
	 * @param customerNumber list all profile ids (null or blank) or profile ids with specific customer number (exact
	 *                       match).
	 *
	 * @return list of Profile ids
	 */
	@Nonnull
	public List<String> listPartners(final String customerNumber) {
		// A null or blank customer number drops the where clause and lists every PID. Any other
		// value is matched exactly after quoting with makeSqlString.
		String query = "select PID from PARTNER" + (StringUtils.isNotBlank(customerNumber)
				? " where CUST_NO = " + makeSqlString(customerNumber)
					: "");
		ArrayList<String> ids = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					ids.add(rs.getString(1));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return ids;
	}

	/**
	 * Matches the alias as a case-insensitive substring: the input goes through escape() and is
	 * wrapped in % wildcards. The result has one entry per matching PARTNER_CERT row, so a partner
	 * with two matching certificates appears twice. A blank alias lists every certificate row.
	 */
	@Nonnull
	public List<String> listPartnersByCertAliasLike (final String keyAlias) {
		String query = "select PARTNERID from PARTNER_CERT" + (StringUtils.isNotBlank(keyAlias)
				? " where UPPER(KEYALIAS) LIKE UPPER('%" + escape(keyAlias) + "%')"
				: "");
		ArrayList<String> ids = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					ids.add(rs.getString(1));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return ids;
	}

	/**
	 * Holds a profile id and customer number for listPartnersByCertAliasEq. The customer number is
	 * null when CUST_NO is NULL.
	 */
	public static class PartnerIdCustomerNumber {
		private String id;
		private String customerNumber;

		public PartnerIdCustomerNumber(String id, String customerNumber) {
			this.id = id;
			this.customerNumber = customerNumber;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getCustomerNumber() {
			return customerNumber;
		}

		public void setCustomerNumber(String customerNumber) {
			this.customerNumber = customerNumber;
		}
	}

	/**
	 * list partner profile ids and customer numbers with a certificate alias equal to the provided one
	 *
	 * @param keyAlias the certificate alias to search for
	 * @return list of Profile ids with customer numbers
	 */
	@Nonnull
	public List<PartnerIdCustomerNumber> listPartnersByCertAliasEq(final String keyAlias) {
		// Matches the alias exactly through a subquery. Because the filter is an IN on PID, each
		// PARTNER row appears at most once, even when several of its certificates carry the alias.
		final String query = "select PID,CUST_NO from PARTNER where PID in (select PARTNERID from PARTNER_CERT where KEYALIAS="
				+ makeSqlString(keyAlias) + ")";

		final List<PartnerIdCustomerNumber> partnersData = new ArrayList<>();

		try (final ManagedReadStatement st = conn.createReadStatement();
			 final ResultSet rs = st.executeQuery(query)) {

			while (rs.next()) {
				String pid = rs.getString(1);
				String custno = rs.getString(2);

				partnersData.add(new PartnerIdCustomerNumber(pid, custno));
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}

		return partnersData;
	}

	/**
	 * In the Connect version with single-provider sending, the requested pid is not used for the
	 * lookup and the partnerCcPid profile is loaded instead. In every Connect lookup that finds a
	 * row, HISID is then overwritten with the requested pid. Certificates are loaded for the
	 * stored PID. Returns null when nothing matches.
	 */
	public Partner getPartner(String pid) {
		String cmd = "select * from partner_view where PID = " + makeSqlString(pid);
		if ((this.isConnectVersion) && InterfaceLogic.isSingleProviderModeForSend()) {
			cmd = "select * from partner_view where PID = '" + this.partnerCcPid + "'";
		}
		Partner p = selectPartner(cmd);
		if (p != null) {
			p.setPartnerCerts(getPartnerCerts(p.getPid()));
		}
		if ((this.isConnectVersion) && (p != null)) {
			p.setHisid(pid);
		}
		return p;
	}

	/**
	 * Drains the repository iterator until it returns null. Try-with-resources closes the iterator
	 * even after a failure.
	 */
	public List<PartnerCert> getPartnerCerts(String partnerId) {
		List<PartnerCert> partnerCerts = new ArrayList<>();
		PartnerCertRepository partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
		PartnerCert partnerCert;
		try (PartnerCertRepositoryJDBCImpl.PartnerCertIterator partnerCertIterator = partnerCertRepository.findByPartnerId(partnerId)) {
			while ((partnerCert = partnerCertIterator.next()) != null) {
				partnerCerts.add(partnerCert);
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return partnerCerts;
	}

	/**
	 * With every id set to null, the orphan check in savePartnerCerts keeps none of the existing
	 * rows. Every certificate already stored under this PID is deleted before the new ones are
	 * saved.
	 */
	private void addPartnerCerts(Partner partner) throws SQLException {
		partner.getPartnerCerts().forEach(partnerCert -> partnerCert.setId(null));
		savePartnerCerts(partner);
	}

	/**
	 * The order matters. Orphans are computed against the certificates currently stored for the
	 * PID and deleted first, then the partner's list is saved. A stored certificate survives only
	 * if its id appears in the partner's current list.
	 */
	private void savePartnerCerts(Partner partner) throws SQLException {
		List<PartnerCert> oldPartnerCerts = getPartnerCerts(partner.getPid());
		deleteOrphanedPartnerCerts(oldPartnerCerts, partner.getPartnerCerts());
		savePartnerCerts(partner.getPartnerCerts());
	}

	/**
	 * Global certificates are skipped, so only partner-specific ones are written.
	 */
	private List<PartnerCert> savePartnerCerts(List<PartnerCert> partnerCerts) throws SQLException {
		PartnerCertRepository partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
		List<PartnerCert> savedPartnerCerts = new ArrayList<>();
		for (PartnerCert partnerCert : partnerCerts) {
			if (!partnerCert.isGlobal()) {
				savedPartnerCerts.add(partnerCertRepository.save(partnerCert));
			}
		}
		return savedPartnerCerts;
	}

	/**
	 * Ids are compared as Long values through a set. A null id in the current list matches only a
	 * stored certificate whose id is also null.
	 */
	private void deleteOrphanedPartnerCerts(List<PartnerCert> oldPartnerCerts, List<PartnerCert> currentPartnerCerts) {
		PartnerCertRepository partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
		Set<Long> currentPartnerCertIds = currentPartnerCerts.stream().map(PartnerCert::getId).collect(Collectors.toSet());
		oldPartnerCerts.stream()
				.filter(partnerCert -> !currentPartnerCertIds.contains(partnerCert.getId()))
				.forEach(partnerCert -> {
					try {
						partnerCertRepository.delete(partnerCert);
					} catch (SQLException e) {
						Eas2Thread.doPanicShutdown(e);
					}
				});
	}

	/**
	 * Tries the exact MYID/HISID match first, or its Connect variant. Outside the Connect version,
	 * and only for a HISID containing "@", it then runs the SMTP wildcard search. In Connect
	 * single-provider receive mode the returned PID is replaced by hisid. Certificates are loaded
	 * only outside the Connect version.
	 */
	public Partner getPartner(String myid, String hisid, boolean allowWorldWildcard) {
		Partner p = getPartnerForStandardIdentifiers(myid, hisid);

		// try to match an SMTP address
		if (p == null && !this.isConnectVersion && isHisIdAnSmtpAddress(hisid)) {
			p = getPartnerForSmtp(myid, hisid, allowWorldWildcard);
		}

		if (p == null) {
			return null;
		}
		if ((this.isConnectVersion) && (InterfaceLogic.isSingleProviderModeForRecv())) {
			p.setPid(hisid);
		}
		if (!this.isConnectVersion) {
			p.setPartnerCerts(getPartnerCerts(p.getPid()));
		}
		return p;
	}

	private Partner getPartnerForStandardIdentifiers(String myid, String hisid) {
		// selectPartner maps only the first row. The order by ID makes that the lowest ID when
		// several profiles share the identifiers.
		String cmd = "select * from partner_view where MYID = " + makeSqlString(myid) + " and HISID = " + makeSqlString(hisid) + " order by ID";
		if (this.isConnectVersion) {
			cmd = getSqlSelectForConnectVersion(myid, hisid, cmd);
		}
		return selectPartner(cmd);
	}

	/**
	 * Single-provider mode ignores hisid and fixes the profile to partnerCcPid. Full
	 * multi-provider mode matches on MYID alone. Restricted multi-provider mode treats hisid as
	 * the profile PID. Any other mode keeps the standard MYID/HISID query.
	 */
	private String getSqlSelectForConnectVersion(String myid, String hisid, String standardSqlSelect) {
		if (InterfaceLogic.isSingleProviderModeForRecv()) {
			return "select * from partner_view where MYID = " + makeSqlString(myid) + " and PID = '" + this.partnerCcPid + "'";
		} else if (InterfaceLogic.isFullMultiProviderModeForRecv()) {
			return "select * from partner_view where MYID = " + makeSqlString(myid);
		} else if (InterfaceLogic.isRestrictedMultiProviderModeForRecv()) {
			return "select * from partner_view where MYID = " + makeSqlString(myid) + " and PID = " + makeSqlString(hisid);
		} else {
			return standardSqlSelect;
		}
	}

	/**
	 * Any string containing "@" counts as an SMTP address; a null hisid never does.
	 */
	private boolean isHisIdAnSmtpAddress(String hisid) {
		return hisid != null && hisid.contains("@");
	}

	// we probably received a message by smtp where standard identifiers didn't match
	// search database for wildcards:
	private Partner getPartnerForSmtp(String myid, String hisid, boolean allowWorldWildcard) {
		String lcMy = myid.toLowerCase();
		String lcHis = hisid.toLowerCase();
		String cmd = "select * from partner_view where MYID = " + makeSqlString(lcMy) + " and HISID = " + makeSqlString(lcHis) + " order by ID";
		Partner p = selectPartner(cmd);
		if (p == null) {
			String parts[] = lcHis.split("@", 2);
			if (parts.length > 1) {
				String wc = "*@" + parts[1];
				cmd = "select * from partner_view where MYID = " + makeSqlString(lcMy) + " and HISID = " + makeSqlString(wc) + " order by ID";
				p = selectPartner(cmd);
			}
		}
		if (p == null && allowWorldWildcard) {
			String wc = "*@*";
			cmd = "select * from partner_view where MYID = " + makeSqlString(lcMy) + " and HISID = " + makeSqlString(wc) + " order by ID";
			p = selectPartner(cmd);
		}
		return p;
	}

	/**
	 * Maps only the first row of the result; callers choose that row through their order by.
	 * VERSION is written by reflection into the field selected by
	 * VersionAware.VERSION_FIELD_FILTER. DOWN comes from partner_view and is never written by
	 * addPartner or updPartner. Returns null when no row matches.
	 */
	private Partner selectPartner(String sql) {
		Partner p = null;
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sql)) {
				if (rs.next()) {
					p = new Partner();
					p.setId(rs.getLong("ID"));
					p.setPid(rs.getString("PID"));
					p.setMaster(rs.getString("MASTER"));
					p.setForward(rs.getString("FORWARD"));
					p.setMyid(rs.getString("MYID"));
					p.setHisid(rs.getString("HISID"));
					p.setUseallkeys(rs.getInt("USEALLKEYS"));
					p.setKeyalias(rs.getString("KEYALIAS"));
					p.setKeyalias2(rs.getString("KEYALIAS2"));
					p.setMykeyalias(rs.getString("MYKEYALIAS"));
					p.setMykeyalias2(rs.getString("MYKEYALIAS2"));
					p.setCipher(rs.getString("CIPHER"));
					p.setSignAlgo(rs.getString("SIGN_ALGO"));
					p.setMicAlg(rs.getString("MICALG"));
					p.setSslCiphers(rs.getString("SSL_CIPHERS"));
					p.setSslProtocols(rs.getString("SSL_PROTOCOLS"));
					p.setUsessl(rs.getInt("USESSL"));
					p.setMysslkey(rs.getString("MYSSLKEY"));
					p.setUsesni(rs.getInt("USESNI"));
					p.setSniServerName(rs.getString("SNI_SERVERNAME"));
					p.setPurehttp(rs.getInt("PUREHTTP"));
					p.setFormdata(rs.getInt("FORMDATA"));
					p.setHttpuser(rs.getString("HTTPUSER"));
					p.setHttppasswd(rs.getString("HTTPPASSWD"));
					p.setServer(rs.getString("SERVER"));
					p.setPortno(rs.getInt("PORTNO"));
					p.setUri(rs.getString("URI"));
					p.setStl(rs.getInt("STL"));
					p.setAckmode(rs.getInt("ACKMODE"));
					p.setMdntimeout(rs.getInt("MDNTIMEOUT"));
					p.setEmail(rs.getString("EMAIL"));
					p.setEmailOSnd(rs.getString("EMAILOSND"));
					p.setEmailORcv(rs.getString("EMAILORCV"));
					p.setEmailOMdnTO(rs.getString("EMAILOMDNTO"));
					p.setEmailDryRun(rs.getString("EMAILDRYRUN"));
					p.setSign(rs.getInt("SIGN"));
					p.setEncrypt(rs.getInt("ENCRYPT"));
					p.setCompress(rs.getInt("COMPRS"));
					p.setAutoack(rs.getInt("AUTOACK"));
					p.setSmtp(rs.getInt("SMTP"));
					p.setMailsrv(rs.getString("MAILSRV"));
					p.setReceiptMode(rs.getInt("RECEIPTMODE"));
					p.setReceiptText(rs.getString("RECEIPTTEXT"));
					p.setRetryPattern(rs.getString("RETRYPATTERN"));
					p.setEnabled(rs.getInt("ENABLED"));
					p.setStopReceiving(rs.getInt("STOP_RECEIVING"));
					p.setLegacyMDN(rs.getInt("LEGACY_MDN"));
					p.setDescr(rs.getString("DESCR"));
					p.setInterfaceRoot(rs.getInt("INTERFACE_ROOT"));
					p.setCmdOnRecv(rs.getInt("CMD_ON_RECV"));
					p.setForceSingleFile(rs.getInt("FORCE_SNGL_FILE"));
					p.setCustNo(rs.getString("CUST_NO"));
					ReflectionUtil.setRequiredFieldValue(p, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
					p.setInterfaceUsage(resultSetToInterfaceUsage(rs));

					p.setDown(rs.getInt("DOWN"));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return p;
	}

	/**
	 * The column list, the placeholders and the setters must stay in the same order, 52 of each.
	 * This insert does not write USEALLKEYS, the four KEYALIAS columns or VERSION, although
	 * updPartner sets them. A unique-constraint violation becomes DuplicateKeyException for the
	 * PID, and in that case no certificates are added.
	 */
	public void addPartner(Partner p) throws SQLException {
		String cmd = "insert into PARTNER (PID,MASTER,FORWARD,MYID,HISID,CIPHER,SIGN_ALGO,MICALG,SSL_CIPHERS,SSL_PROTOCOLS,USESSL,MYSSLKEY,USESNI,"
				+ "SNI_SERVERNAME,PUREHTTP,FORMDATA,HTTPUSER,"
				+ "HTTPPASSWD,SERVER,PORTNO,URI,STL,ACKMODE,MDNTIMEOUT,EMAIL,EMAILOSND,EMAILORCV,EMAILOMDNTO,"
				+ "EMAILDRYRUN,SIGN,ENCRYPT,COMPRS,AUTOACK,SMTP,MAILSRV,RECEIPTMODE,RECEIPTTEXT,RETRYPATTERN,ENABLED," 
				+ "STOP_RECEIVING,LEGACY_MDN,DESCR,INTERFACE_ROOT,CMD_ON_RECV,FORCE_SNGL_FILE,CUST_NO,"
				+ PRIMARY_USED_COLUMN + "," 
				+ SECONDARY_USED_COLUMN + "," 
				+ PRIMARY_REST_USED_COLUMN + "," 
				+ SECONDARY_REST_USED_COLUMN + "," 
				+ TERTIARY_REST_USED_COLUMN + "," 
				+ QUATERNARY_REST_USED_COLUMN
				+ ") values "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, p.getPid());
			pst.setString(i++, p.getMaster());
			pst.setString(i++, p.getForward());
			pst.setString(i++, p.getMyid());
			pst.setString(i++, p.getHisid());
			pst.setString(i++, p.getCipher());
			pst.setString(i++, p.getSignAlgo());
			pst.setString(i++, p.getMicAlg());
			pst.setString(i++, p.getSslCiphers());
			pst.setString(i++, p.getSslProtocols());
			pst.setInt(i++, p.getUsessl());
			pst.setString(i++, p.getMysslkey());
			pst.setInt(i++, p.getUsesni());
			pst.setString(i++, p.getSniServerName());
			pst.setInt(i++, p.getPurehttp());
			pst.setInt(i++, p.getFormdata());
			pst.setString(i++, p.getHttpuser());
			pst.setString(i++, p.getHttppasswd());
			pst.setString(i++, p.getServer());
			pst.setInt(i++, p.getPortno());
			pst.setString(i++, p.getUri());
			pst.setInt(i++, p.getStl());
			pst.setInt(i++, p.getAckmode());
			pst.setInt(i++, p.getMdntimeout());
			pst.setString(i++, p.getEmail());
			pst.setString(i++, p.getEmailOSnd());
			pst.setString(i++, p.getEmailORcv());
			pst.setString(i++, p.getEmailOMdnTO());
			pst.setString(i++, p.getEmailDryRun());
			pst.setInt(i++, p.getSign());
			pst.setInt(i++, p.getEncrypt());
			pst.setInt(i++, p.getCompress());
			pst.setInt(i++, p.getAutoack());
			pst.setInt(i++, p.getSmtp());
			pst.setString(i++, p.getMailsrv());
			pst.setInt(i++, p.getReceiptMode());
			pst.setString(i++, p.getReceiptText());
			pst.setString(i++, p.getRetryPattern());
			pst.setInt(i++, p.getEnabled());
			pst.setInt(i++, p.getStopReceiving());
			pst.setInt(i++, p.getLegacyMDN());
			pst.setString(i++, p.getDescr());
			pst.setInt(i++, p.getInterfaceRoot());
			pst.setInt(i++, p.getCmdOnRecv());
			pst.setInt(i++, p.getForceSingleFile());
			pst.setString(i++, p.getCustNo());
			pst.setInt(i++, p.getPrimaryInterfaceUsed());
			pst.setInt(i++, p.getSecondaryInterfaceUsed());
			pst.setInt(i++, p.getPrimaryRestInterfaceUsed());
			pst.setInt(i++, p.getSecondaryRestInterfaceUsed());
			pst.setInt(i++, p.getTertiaryRestInterfaceUsed());
			pst.setInt(i++, p.getQuaternaryRestInterfaceUsed());
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLIntegrityConstraintViolationException ie) {
			throwDuplikateKeyExceptionIfNeeded(p.getPid(), ie);
		}
		addPartnerCerts(p);
	}

	/**
	 * Never returns normally. It throws DuplicateKeyException when the SQLSTATE falls in class 23,
	 * and otherwise rethrows the original exception.
	 */
	private void throwDuplikateKeyExceptionIfNeeded(String id, final SQLIntegrityConstraintViolationException ie) throws SQLIntegrityConstraintViolationException {
		if (ie.getSQLState().matches(UNIQUE_CONSTRAINT_SQL_STATE_PATTERN)) {
			throw new DuplicateKeyException(id);
		} else {
			throw ie;
		}
	}

	/**
	 * Performs an optimistic update. It writes VERSION as the caller's version plus one, but only
	 * where the stored VERSION is at most the caller's. For example, a profile read at version 3
	 * writes 4 where VERSION <= 3; if another writer already stored 4, no row matches. The
	 * in-memory version of p is not advanced. The single %s is filled with ID or PID.
	 */
	public void updPartner(final Partner p) throws SQLException {
		// we allow passing in either id (p.id > 0) or pid (p.id == 0)
		boolean useId = (p.getId() > 0);
		String cmd = String.format("update PARTNER" + 
				" set MASTER = ?, FORWARD = ?, MYID = ?, HISID = ?, USEALLKEYS = ?, KEYALIAS = ?, " +
				"KEYALIAS2 = ?, MYKEYALIAS = ?, MYKEYALIAS2 = ?, CIPHER = ?, SIGN_ALGO = ?, MICALG = ?, " +
				"SSL_CIPHERS = ?, SSL_PROTOCOLS = ?," +
				"USESSL = ?, MYSSLKEY = ?, USESNI = ?, SNI_SERVERNAME = ?, " +
				"PUREHTTP = ?, FORMDATA = ?," +
				"HTTPUSER = ?, HTTPPASSWD = ?, SERVER = ?, PORTNO = ?, URI = ?, STL = ?," +
				"ACKMODE = ?, MDNTIMEOUT = ?, " +
				"EMAIL = ?, EMAILOSND = ?, EMAILORCV = ?, EMAILOMDNTO = ?, EMAILDRYRUN = ?," +
				"SIGN = ?, ENCRYPT = ?, COMPRS = ?, AUTOACK = ?, " +
				"SMTP = ?, MAILSRV = ?, RECEIPTMODE = ?, RECEIPTTEXT = ?, RETRYPATTERN = ?, " +
				"ENABLED = ?, STOP_RECEIVING = ?, LEGACY_MDN = ?, DESCR = ?, INTERFACE_ROOT = ?, CMD_ON_RECV = ?, FORCE_SNGL_FILE = ?, "
				+ "CUST_NO = ? "
				+ ",VERSION = ? "
				+ "," + PRIMARY_USED_COLUMN + " = ? "
				+ "," + SECONDARY_USED_COLUMN + " = ? "
				+ "," + PRIMARY_REST_USED_COLUMN + " = ? "
				+ "," + SECONDARY_REST_USED_COLUMN + " = ? "
				+ "," + TERTIARY_REST_USED_COLUMN + " = ? "
				+ "," + QUATERNARY_REST_USED_COLUMN + " = ? "
				+ "where %s = ? and VERSION <= ? ", (useId ? "ID" : "PID"));
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, p.getMaster());
			pst.setString(i++, p.getForward());
			pst.setString(i++, p.getMyid());
			pst.setString(i++, p.getHisid());
			pst.setInt(i++, p.getUseallkeys());
			pst.setString(i++, p.getKeyalias());
			pst.setString(i++, p.getKeyalias2());
			pst.setString(i++, p.getMykeyalias());
			pst.setString(i++, p.getMykeyalias2());
			pst.setString(i++, p.getCipher());
			pst.setString(i++, p.getSignAlgo());
			pst.setString(i++, p.getMicAlg());
			pst.setString(i++, p.getSslCiphers());
			pst.setString(i++, p.getSslProtocols());
			pst.setInt(i++, p.getUsessl());
			pst.setString(i++, p.getMysslkey());
			pst.setInt(i++, p.getUsesni());
			pst.setString(i++, p.getSniServerName());
			pst.setInt(i++, p.getPurehttp());
			pst.setInt(i++, p.getFormdata());
			pst.setString(i++, p.getHttpuser());
			pst.setString(i++, p.getHttppasswd());
			pst.setString(i++, p.getServer());
			pst.setInt(i++, p.getPortno());
			pst.setString(i++, p.getUri());
			pst.setInt(i++, p.getStl());
			pst.setInt(i++, p.getAckmode());
			pst.setInt(i++, p.getMdntimeout());
			pst.setString(i++, p.getEmail());
			pst.setString(i++, p.getEmailOSnd());
			pst.setString(i++, p.getEmailORcv());
			pst.setString(i++, p.getEmailOMdnTO());
			pst.setString(i++, p.getEmailDryRun());
			pst.setInt(i++, p.getSign());
			pst.setInt(i++, p.getEncrypt());
			pst.setInt(i++, p.getCompress());
			pst.setInt(i++, p.getAutoack());
			pst.setInt(i++, p.getSmtp());
			pst.setString(i++, p.getMailsrv());
			pst.setInt(i++, p.getReceiptMode());
			pst.setString(i++, p.getReceiptText());
			pst.setString(i++, p.getRetryPattern());
			pst.setInt(i++, p.getEnabled());
			pst.setInt(i++, p.getStopReceiving());
			pst.setInt(i++, p.getLegacyMDN());
			pst.setString(i++, p.getDescr());
			pst.setInt(i++, p.getInterfaceRoot());
			pst.setInt(i++, p.getCmdOnRecv());
			pst.setInt(i++, p.getForceSingleFile());
			pst.setString(i++, p.getCustNo());
			pst.setLong(i++, p.getVersion() + 1);
			pst.setInt(i++, p.getPrimaryInterfaceUsed());
			pst.setInt(i++, p.getSecondaryInterfaceUsed());
			pst.setInt(i++, p.getPrimaryRestInterfaceUsed());
			pst.setInt(i++, p.getSecondaryRestInterfaceUsed());
			pst.setInt(i++, p.getTertiaryRestInterfaceUsed());
			pst.setInt(i++, p.getQuaternaryRestInterfaceUsed());

			if (useId) {
				pst.setLong(i++, p.getId());
			} else {
				pst.setString(i++, p.getPid());
			}

			pst.setLong(i++, p.getVersion());

			// Zero updated rows means either the key did not match or the version was stale; both
			// cases are reported as a locking conflict.
			if (pst.executeUpdate() == 0) {
				throw new OptimisticLockingException(p.getPid(), p.getVersion());
			}
		} catch (IOException ex) {
			throw new SQLException(ex);
		}
		// Runs only after the row update succeeded. A locking conflict throws before this line, so
		// the certificate changes are skipped.
		savePartnerCerts(p);
	}

	/**
	 * Runs four statements in order. First it renames the PARTNER row under the version check.
	 * Then it renames the PID on every transaction and replaces DESCR with a note holding the time
	 * and the old id. Next it deletes any status rows already filed under the new id, and finally
	 * it moves the old id's status rows to the new id. Deleting before the move leaves only the
	 * renamed partner's rows under newId.
	 */
	public void updPartnerId(String oldId, String newId, long version) throws SQLException {
		String cmd = "update PARTNER set PID = ?, VERSION = ? where PID = ? and VERSION <= ? ";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, newId);
			pst.setLong(i++, version + 1);
			pst.setString(i++, oldId);
			pst.setLong(i++, version);
			if (pst.executeUpdate() == 0) {
				throw new OptimisticLockingException(oldId, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLIntegrityConstraintViolationException integrityConstraintViolationException) {
			throwDuplikateKeyExceptionIfNeeded(newId, integrityConstraintViolationException);
		}

		Timestamp now = new Timestamp(System.currentTimeMillis());
		cmd = "update TRANSACTION set PID = ?, DESCR = ? where PID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, newId);
			pst.setString(i++, now + " - PID changed - old Id: " + oldId);
			pst.setString(i++, oldId);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		}

		cmd = "delete from PARTNER_STATUS where PID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, newId);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		} 

		cmd = "update PARTNER_STATUS set PID = ? where PID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, newId);
			pst.setString(i++, oldId);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Deletes the certificates through the repository first, then the PARTNER row under the
	 * version check. If no row is deleted, OptimisticLockingException is thrown.
	 */
	public void delPartner(String pid, long version) throws SQLException {
		PartnerCertRepository partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
		partnerCertRepository.deleteByPartnerId(pid);
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from PARTNER where PID = " + makeSqlString(pid) + " and VERSION <= " + version;
			if(st.executeUpdate(cmd) < 1){
				throw new OptimisticLockingException(pid, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Certificate rows are deleted before partner rows.
	 */
	public void delAllPartners() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from PARTNER_CERT";
			st.executeUpdate(cmd);
			cmd = "delete from PARTNER";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * disable profile: an enabled profile (1) is set to 3, any other state is set to 0.
	 *
	 * @param p
	 * @throws SQLException
	 */
	public void disablePartner(Partner p) throws SQLException {
			// Neither checks nor increments VERSION, unlike updPartner.
			int newStatus = 0;
			if (p.getEnabled() == 1){
				newStatus = 3;
			}
			try (ManagedWriteStatement st = conn.createWriteStatement()) {
				String cmd = "update PARTNER set ENABLED = " + newStatus + " where PID = " + makeSqlString(p.getPid());
				st.executeUpdate(cmd);
			} catch (IOException e) {
			throw new SQLException(e);
			}
	}

	/**
	 * Returns true as soon as any profile names pid as its MASTER or FORWARD; only the first row
	 * is looked at.
	 */
	public boolean isMasterOrForwardProfile(String pid) {
		boolean master = false;
		String cmd = "select ID from PARTNER where MASTER = " + makeSqlString(pid) + " or FORWARD = " + makeSqlString(pid);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					master = true;
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return master;
	}

	/**
	 * Works as get-or-create per PID and server: a missing row is inserted and then selected
	 * again. If even the second select finds nothing, an empty PartnerStatus is returned instead
	 * of null.
	 */
	public PartnerStatus getPartnerStatus(String pid, long serverId) {
		final String cmdSelect = "select * from PARTNER_STATUS where PID = " + makeSqlString(pid) + " and AS2SERVER_ID = '"+serverId+"'";
		PartnerStatus[] psList = selectPartnerStatus(cmdSelect);
		if (psList.length == 0) {
			insertPartnerStatus(pid, serverId);
			psList = selectPartnerStatus(cmdSelect);
		}
		if (psList.length > 0) {
			return psList[0];
		} else {
			return new PartnerStatus();
		}
	}

	/**
	 * Merges the rows of every server into one object through PartnerStatus.updateFrom, starting
	 * from an empty status that carries only the pid. With no rows, that empty status is returned.
	 */
	public PartnerStatus getAccumulatedPartnerStatusForPresentation(String pid) {
		String cmdSelect = "select * from PARTNER_STATUS where PID = " + makeSqlString(pid);
		PartnerStatus ps = new PartnerStatus();
		ps.setPid(pid);
		PartnerStatus[] psList = selectPartnerStatus(cmdSelect);
		for (PartnerStatus psItem : psList) {
			ps.updateFrom(psItem);
		}
		return ps;
	}

	/**
	 * Reads columns by name, so the SQL passed in must select all of them; the callers here use
	 * select *.
	 */
	private PartnerStatus[] selectPartnerStatus(String sql) {
		ArrayList<PartnerStatus> psList = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					PartnerStatus ps = new PartnerStatus();
					psList.add(ps);
					ps.setId(rs.getLong("ID"));
					ps.setAs2ServerId(rs.getLong("AS2SERVER_ID"));
					ps.setPid(rs.getString("PID"));
					ps.setFirstConnOutgoing(rs.getTimestamp("FIRST_CONN_OUTGOING"));
					ps.setFirstConnIncoming(rs.getTimestamp("FIRST_CONN_INCOMING"));
					ps.setLastConnOutgoing(rs.getTimestamp("LAST_CONN_OUTGOING"));
					ps.setLastConnIncoming(rs.getTimestamp("LAST_CONN_INCOMING"));
					ps.setLastSent(rs.getTimestamp("LAST_SENT"));
					ps.setLastReceived(rs.getTimestamp("LAST_RECEIVED"));
					ps.setLastOutgoingIP(rs.getString("LAST_OUTGOING_IP"));
					ps.setLastIncomingIP(rs.getString("LAST_INCOMING_IP"));
					ps.setLastUserAgent(rs.getString("LAST_USER_AGENT"));
					ps.setConnCountOutgoing(rs.getLong("CONN_COUNT_OUTGOING"));
					ps.setFailCountOutgoing(rs.getLong("FAIL_COUNT_OUTGOING"));
					ps.setConnCountIncoming(rs.getLong("CONN_COUNT_INCOMING"));
					ps.setPartnerDown(rs.getInt("PARTNER_DOWN"));
					ps.setIncidentCause(rs.getString("INCIDENT_CAUSE"));
					ps.setIncidentId(rs.getLong("INCIDENT_ID"));
					ps.setIncidentCount(rs.getLong("INCIDENT_COUNT"));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return psList.toArray(new PartnerStatus[0]);
	}

	public PartnerStatus[] selectAllPartnerStatusRecords() {
		final String cmdSelect = "select * from PARTNER_STATUS";
		return selectPartnerStatus(cmdSelect);
	}

	private void insertPartnerStatus(String pid, long serverId) {
		String cmd = "insert into PARTNER_STATUS (AS2SERVER_ID, PID) values (?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setLong(i++, serverId);
			pst.setString(i++, pid);
			pst.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Rows are matched by PID and server id, not by ID. If no such row exists, nothing is written
	 * and no error is raised.
	 */
	public void updatePartnerStatus(PartnerStatus ps) {
		String cmd = "update PARTNER_STATUS set " + "FIRST_CONN_OUTGOING = ?, " + "FIRST_CONN_INCOMING = ?, " + "LAST_CONN_OUTGOING = ?, "
				+ "LAST_CONN_INCOMING = ?, " + "LAST_SENT = ?, " + "LAST_RECEIVED = ?, " + "LAST_OUTGOING_IP = ?, " + "LAST_INCOMING_IP = ?, "
				+ "LAST_USER_AGENT = ?, " + "CONN_COUNT_OUTGOING = ?, " + "FAIL_COUNT_OUTGOING = ?, " + "CONN_COUNT_INCOMING = ?, " + "PARTNER_DOWN = ?, "
				+ "INCIDENT_CAUSE = ?, " + "INCIDENT_ID = ?, " + "INCIDENT_COUNT = ? " + "where PID = ? and AS2SERVER_ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setTimestamp(i++, ps.getFirstConnOutgoing());
			pst.setTimestamp(i++, ps.getFirstConnIncoming());
			pst.setTimestamp(i++, ps.getLastConnOutgoing());
			pst.setTimestamp(i++, ps.getLastConnIncoming());
			pst.setTimestamp(i++, ps.getLastSent());
			pst.setTimestamp(i++, ps.getLastReceived());
			pst.setString(i++, ps.getLastOutgoingIP());
			pst.setString(i++, ps.getLastIncomingIP());
			pst.setString(i++, ps.getLastUserAgent());
			pst.setLong(i++, ps.getConnCountOutgoing());
			pst.setLong(i++, ps.getFailCountOutgoing());
			pst.setLong(i++, ps.getConnCountIncoming());
			pst.setInt(i++, ps.getPartnerDown());
			pst.setString(i++, ps.getIncidentCause());
			pst.setLong(i++, ps.getIncidentId());
			pst.setLong(i++, ps.getIncidentCount());
			pst.setString(i++, ps.getPid());
			pst.setLong(i++, ps.getAs2ServerId());
			pst.executeUpdate();
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * A null sid is stored and looked up as "_DEFAULT_", the same key that getPartnersForMailSrv
	 * maps to partners without a MAILSRV. Otherwise this is get-or-create per SID, protocol and
	 * server, as in getPartnerStatus.
	 */
	public MailSrvStatus getMailSrvStatus(String sid, String protocol, long serverId) {
		if (sid == null) {
			sid = "_DEFAULT_";
		}
		final String cmdSelect = "select * from MAILSRV_STATUS where SID = " + makeSqlString(sid) + " and PROTOCOL = '"+protocol+"' and AS2SERVER_ID = '" + serverId + "'";
		MailSrvStatus[] mssList = selectMailSrvStatus(cmdSelect);
		if (mssList.length == 0) {
			insertMailSrvStatus(sid, protocol, serverId);
			mssList = selectMailSrvStatus(cmdSelect);
		}
		if (mssList.length > 0) {
			return mssList[0];
		} else {
			return new MailSrvStatus();
		}
	}

	private MailSrvStatus[] selectMailSrvStatus(String sql) {
		ArrayList<MailSrvStatus> mssList = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					MailSrvStatus mss = new MailSrvStatus();
					mssList.add(mss);
					mss.setId(rs.getLong("ID"));
					mss.setAs2ServerId(rs.getLong("AS2SERVER_ID"));
					mss.setSid(rs.getString("SID"));
					mss.setProtocol(rs.getString("PROTOCOL"));
					mss.setFirstConn(rs.getTimestamp("FIRST_CONN"));
					mss.setLastConn(rs.getTimestamp("LAST_CONN"));
					mss.setLastMail(rs.getTimestamp("LAST_MAIL"));
					mss.setConnCount(rs.getLong("CONN_COUNT"));
					mss.setFailCount(rs.getLong("FAIL_COUNT"));
					mss.setServerDown(rs.getInt("SERVER_DOWN"));
					mss.setIncidentCause(rs.getString("INCIDENT_CAUSE"));
					mss.setIncidentId(rs.getLong("INCIDENT_ID"));
					mss.setIncidentCount(rs.getLong("INCIDENT_COUNT"));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return mssList.toArray(new MailSrvStatus[0]);
	}

	public MailSrvStatus[] selectAllMailSrvStatusRecords() {
		final String cmdSelect = "select * from MAILSRV_STATUS";
		return selectMailSrvStatus(cmdSelect);
	}

	private void insertMailSrvStatus(String sid, String protocol, long serverId) {
		String cmd = "insert into MAILSRV_STATUS (AS2SERVER_ID, SID, PROTOCOL) values (?,?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setLong(i++, serverId);
			pst.setString(i++, sid);
			pst.setString(i++, protocol);
			pst.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void updateMailSrvStatus(MailSrvStatus mss) {
		String cmd = "update MAILSRV_STATUS set " + 
				"FIRST_CONN = ?, " + 
				"LAST_CONN = ?, " + 
				"LAST_MAIL = ?, " + 
				"CONN_COUNT = ?, " + 
				"FAIL_COUNT = ?, " + 
				"SERVER_DOWN = ?, " + 
				"INCIDENT_CAUSE = ?, " + 
				"INCIDENT_ID = ?, " + 
				"INCIDENT_COUNT = ? " + 
				"where SID = ? and PROTOCOL = ? and AS2SERVER_ID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setTimestamp(i++, mss.getFirstConn());
			pst.setTimestamp(i++, mss.getLastConn());
			pst.setTimestamp(i++, mss.getLastMail());
			pst.setLong(i++, mss.getConnCount());
			pst.setLong(i++, mss.getFailCount());
			pst.setInt(i++, mss.getServerDown());
			pst.setString(i++, mss.getIncidentCause());
			pst.setLong(i++, mss.getIncidentId());
			pst.setLong(i++, mss.getIncidentCount());
			pst.setString(i++, mss.getSid());
			pst.setString(i++, mss.getProtocol());
			pst.setLong(i++, mss.getAs2ServerId());
			pst.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void writeTransaction(Transaction t) {
		// CREATED and CHANGED both receive this one client-side time.
		Timestamp now = new Timestamp(System.currentTimeMillis());

		String cmd = "insert into TRANSACTION " + "(PID,"
				+ "FORWARD,"
				+ "MYID,"
				+ "HISID,"
				+ "M_CCADR,"
				+ "M_BCCADR,"
				+ "M_REPLY,"
				+ "HTTPUSER,"
				+ "HTTPPASSWD,"
				+ "SERVER,"
				+ "PORTNO,"
				+ "URI,"
				+ "CREATED,"
				+ "CHANGED,"
				+ "MSGID,"
				+ "DOCID,"
				+ "ORGDOCID,"
				+ "SUBJECT,"
				+ "NAME,"
				+ "CONTENT_TYPE,"
				+ "AS2NAME,"
				+ "SIZ,"
				+ "IS_EACK_FILE,"
				+ "IS_RELATED_TO,"
				+ "MIC,"
				+ "MICALG,"
				+ "DIR,"
				+ "MDNTIMEOUT,"
				+ "SIGNMDN,"
				+ "MDNSSL,"
				+ "STATUS,"
				+ "INPROCESS,"
				+ "ERROR,"
				+ "MDNERROR,"
				+ "DONE,"
				+ "MDNDONE,"
				+ "REQUESTDR,"
				+ "ERROR_HANDLING,"
				+ "DRYRUN,"
				+ "DIRECT_TRANSFER,"
				+ "MULTIFILE,"
				+ "SMTP,"
				+ "PURE_HTTP,"
				+ "MAILSRV,"
				+ "RETRIES,"
				+ "RETRYPATTERN,"
				+ "FORWARDEDFROM,"
				+ "DESCR,"
				+ "INTERFACE_ROOT"
				+ ", SERVER_ID"
				+ "," + PRIMARY_USED_COLUMN
				+ "," + SECONDARY_USED_COLUMN
				+ "," + PRIMARY_REST_USED_COLUMN
				+ "," + SECONDARY_REST_USED_COLUMN
				+ "," + TERTIARY_REST_USED_COLUMN
				+ "," + QUATERNARY_REST_USED_COLUMN
				+ ") values "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// The column list, the placeholders and the setters run in the same order, 56 of each.
		// Subject, name, content type and AS2 name go through setUtf8String.
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, t.getPid());
			pst.setString(i++, t.getForward());
			pst.setString(i++, t.getMyid());
			pst.setString(i++, t.getHisid());
			pst.setString(i++, t.getM_ccadr());
			pst.setString(i++, t.getM_bccadr());
			pst.setString(i++, t.getM_reply());
			pst.setString(i++, t.getHttpuser());
			pst.setString(i++, t.getHttppasswd());
			pst.setString(i++, t.getServer());
			pst.setInt(i++, t.getPortno());
			pst.setString(i++, t.getUri());
			pst.setTimestamp(i++, now);
			pst.setTimestamp(i++, now);
			pst.setString(i++, t.getMsgid());
			pst.setString(i++, t.getDocid());
			pst.setString(i++, t.getOrgDocid());
			pst.setUtf8String(i++, t.getSubject());
			pst.setUtf8String(i++, t.getName());
			pst.setUtf8String(i++, t.getContType());
			pst.setUtf8String(i++, t.getAs2Name());
			pst.setLong(i++, t.getSize());
			pst.setInt(i++, t.getIsEAckFile());
			pst.setLong(i++, t.getIsRelatedTo());
			pst.setString(i++, t.getMic());
			pst.setString(i++, t.getMicalg());
			pst.setString(i++, t.getDir());
			pst.setInt(i++, t.getMdntimeout());
			pst.setInt(i++, t.getSignmdn());
			pst.setInt(i++, t.getMdnssl());
			pst.setInt(i++, t.getStatus());
			pst.setInt(i++, t.getInprocess());
			pst.setInt(i++, t.getError());
			pst.setInt(i++, t.getMdnerror());
			pst.setInt(i++, t.getDone());
			pst.setInt(i++, t.getMdndone());
			pst.setInt(i++, t.getRequestdr());
			pst.setInt(i++, t.getErrorHandling());
			pst.setInt(i++, t.getDryrun());
			pst.setInt(i++, t.getDirectTransfer());
			pst.setInt(i++, t.getMultifile());
			pst.setInt(i++, t.getSmtp());
			pst.setInt(i++, t.getPureHttp());
			pst.setString(i++, t.getMailsrv());
			pst.setInt(i++, t.getRetries());
			pst.setString(i++, t.getRetryPattern());
			pst.setString(i++, t.getForwardedFrom());
			pst.setString(i++, t.getDescr());
			pst.setInt(i++, t.getInterfaceRoot());
			// setObject stores a null server id as SQL NULL instead of 0.
			pst.setObject(i++, t.getServerId());
			pst.setInt(i++, t.getPrimaryInterfaceUsed());
			pst.setInt(i++, t.getSecondaryInterfaceUsed());
			pst.setInt(i++, t.getPrimaryRestInterfaceUsed());
			pst.setInt(i++, t.getSecondaryRestInterfaceUsed());
			pst.setInt(i++, t.getTertiaryRestInterfaceUsed());
			pst.setInt(i++, t.getQuaternaryRestInterfaceUsed());

			// On MySQL the generated key comes straight from the insert and the method returns
			// here. Other engines fall through to the read-back by MSGID and DIR below, so that
			// pair must identify the new row.
			if (ConnectionManager.isMySQL()) {
				Long id = pst.executeInsertForGeneratedId();
				if (id != null) {
					t.setId(id);
				} else {
					System.err.println("VERY STRANGE! Inserted transacation not returned by JDBC");
                }
				t.setCreated(now);
				t.setChanged(now);
				return;
			} else {
				pst.executeUpdate();
			}
		} catch (SQLIntegrityConstraintViolationException ex) {
			// Only unique-class violations become DuplicateKeyException carrying the message id.
			// Other constraint failures go to the panic shutdown.
			if (ex.getSQLState().matches(UNIQUE_CONSTRAINT_SQL_STATE_PATTERN)) {
				throw new DuplicateKeyException(t.getMsgid());
			} else {
				Eas2Thread.doPanicShutdown(ex);
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}

		//If database does not support GetGeneratedKey, read id from database
		cmd = "select ID,CREATED,CHANGED from TRANSACTION where MSGID = " + makeSqlString(t.getMsgid()) + " and DIR = " + makeSqlString(t.getDir());
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					t.setId(rs.getLong(1));
					t.setCreated(rs.getTimestamp(2));
					t.setChanged(rs.getTimestamp(3));
				} else {
					System.err.println("VERY STRANGE! Inserted transacation not found MsgId: '" + t.getMsgid() + "' and dir: '" + t.getDir() + "'");
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void updateTransaction(final Transaction transaction){
		// Updates the row whatever its DONE state.
		updateTransaction(transaction, false);
	}

	public void updateTransactionIfOpen(final Transaction transaction){
		// Adds DONE != 1 to the where clause, so a transaction already marked done is left
		// untouched.
		updateTransaction(transaction, true);
	}

	private void updateTransaction(final Transaction t, final boolean updateOpenTransactionsOnly){
		Timestamp now = new Timestamp(System.currentTimeMillis());

		// The extra condition only narrows the match. The parameter list is identical in both
		// forms, so the id remains the last parameter.
		String where = updateOpenTransactionsOnly?"where ID = ? and DONE   !=  1 ":"where ID = ?";
		// Writes most columns from the object and sets CHANGED to the current time. CREATED, DIR,
		// SERVER_ID and VERSION are not written.
		String cmd = "update TRANSACTION set "
			+ "STATUS = ?, "
			+ "CHANGED = ?, "
			+ "INPROCESS = ?, "
			+ "ERROR = ?, "
			+ "MDNERROR = ?, "
			+ "DONE = ?, "
			+ "MDNDONE = ?, "
			+ "REQUESTDR = ?, "
			+ "ERROR_HANDLING = ?, "
			+ "DRYRUN = ?, "
			+ "DIRECT_TRANSFER = ?, "
			+ "MULTIFILE = ?, "
			+ "SMTP = ?, "
			+ "PURE_HTTP = ?, "
			+ "IS_EACK_FILE = ?, "
			+ "IS_RELATED_TO = ?, "
			+ "MAILSRV = ?, "
			+ "HTTPUSER = ?, "
			+ "HTTPPASSWD = ?, "
			+ "SERVER = ?, "
			+ "PORTNO = ?, "
			+ "URI = ?, "
			+ "RETRIES = ?, "
			+ "RETRYPATTERN = ?, "
			+ "DESCR = ?, "
			+ "MIC = ?, "
			+ "MICALG = ?, "
			+ "MDNTIMEOUT = ?, "
			+ "SIGNMDN = ?, "
			+ "MDNSSL = ?, "
			+ "PID = ?, "
			+ "FORWARD = ?, "
			+ "FORWARDEDFROM = ?, "
			+ "MYID = ?, "
			+ "HISID = ?, "
			+ "M_CCADR = ?, "
			+ "M_BCCADR = ?, "
			+ "M_REPLY = ?, "
			+ "NAME = ?, "
			+ "CONTENT_TYPE = ?, "
			+ "AS2NAME = ?, "
			+ "SIZ = ?, "
			+ "MSGID = ?, "
			+ "DOCID = ?, "
			+ "ORGDOCID = ?, "
			+ "SUBJECT = ?, "
			+ "INTERFACE_ROOT = ?, "
			+ "" + PRIMARY_USED_COLUMN + " = ?, "
			+ "" + SECONDARY_USED_COLUMN + " = ?, "
			+ "" + PRIMARY_REST_USED_COLUMN + " = ?, "
			+ "" + SECONDARY_REST_USED_COLUMN + " = ?, "
			+ "" + TERTIARY_REST_USED_COLUMN + " = ?, "
			+ "" + QUATERNARY_REST_USED_COLUMN + " = ?, "
			+ "PRIMARY_REST_DELIVERED = ?, "
			+ "SECONDARY_REST_DELIVERED = ?, "
			+ "TERTIARY_REST_DELIVERED = ?, "
			+ "QUATERNARY_REST_DELIVERED = ?, "
			+ "CHECKSUM_ALGORITHM = ?, "
			+ "CHECKSUM_DIGEST = ? "
			+ where;

		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setInt(i++, t.getStatus());
			pst.setTimestamp(i++, now);
			pst.setInt(i++, t.getInprocess());
			pst.setInt(i++, t.getError());
			pst.setInt(i++, t.getMdnerror());
			pst.setInt(i++, t.getDone());
			pst.setInt(i++, t.getMdndone());
			pst.setInt(i++, t.getRequestdr());
			pst.setInt(i++, t.getErrorHandling());
			pst.setInt(i++, t.getDryrun());
			pst.setInt(i++, t.getDirectTransfer());
			pst.setInt(i++, t.getMultifile());
			pst.setInt(i++, t.getSmtp());
			pst.setInt(i++, t.getPureHttp());
			pst.setInt(i++, t.getIsEAckFile());
			pst.setLong(i++, t.getIsRelatedTo());
			pst.setString(i++, t.getMailsrv());
			pst.setString(i++, t.getHttpuser());
			pst.setString(i++, t.getHttppasswd());
			pst.setString(i++, t.getServer());
			pst.setInt(i++, t.getPortno());
			pst.setString(i++, t.getUri());
			pst.setInt(i++, t.getRetries());
			pst.setString(i++, t.getRetryPattern());
			pst.setString(i++, t.getDescr());
			pst.setString(i++, t.getMic());
			pst.setString(i++, t.getMicalg());
			pst.setInt(i++, t.getMdntimeout());
			pst.setInt(i++, t.getSignmdn());
			pst.setInt(i++, t.getMdnssl());
			pst.setString(i++, t.getPid());
			pst.setString(i++, t.getForward());
			pst.setString(i++, t.getForwardedFrom());
			pst.setString(i++, t.getMyid());
			pst.setString(i++, t.getHisid());
			pst.setString(i++, t.getM_ccadr());
			pst.setString(i++, t.getM_bccadr());
			pst.setString(i++, t.getM_reply());
			pst.setUtf8String(i++, t.getName());
			pst.setUtf8String(i++, t.getContType());
			pst.setUtf8String(i++, t.getAs2Name());
			pst.setLong(i++, t.getSize());
			pst.setString(i++, t.getMsgid());
			pst.setString(i++, t.getDocid());
			pst.setString(i++, t.getOrgDocid());
			pst.setUtf8String(i++, t.getSubject());
			pst.setInt(i++, t.getInterfaceRoot());
			pst.setInt(i++, t.getPrimaryInterfaceUsed());
			pst.setInt(i++, t.getSecondaryInterfaceUsed());
			pst.setInt(i++, t.getPrimaryRestInterfaceUsed());
			pst.setInt(i++, t.getSecondaryRestInterfaceUsed());
			pst.setInt(i++, t.getTertiaryRestInterfaceUsed());
			pst.setInt(i++, t.getQuaternaryRestInterfaceUsed());
			pst.setInt(i++, t.getPrimaryRestInterfaceDelivered());
			pst.setInt(i++, t.getSecondaryRestInterfaceDelivered());
			pst.setInt(i++, t.getTertiaryRestInterfaceDelivered());
			pst.setInt(i++, t.getQuaternaryRestInterfaceDelivered());
			pst.setString(i++, t.getChecksumAlgorithm());
			pst.setString(i++, t.getChecksumDigest());
			pst.setLong(i++, t.getId());
			pst.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		// Copies CHANGED back from the row. If the conditional update matched nothing, the object
		// receives the older stored value instead of the new time.
		cmd = "select CHANGED from TRANSACTION where ID = '" + t.getId() + "'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					t.setChanged(rs.getTimestamp(1));
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void releaseTransaction(String username, String id, boolean reparse, long version) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sqlNow = makeDatabaseTimestamp(now);
		// Resets a transaction for another attempt: STATUS becomes 13 when reparse is set and 4
		// otherwise, retries are cleared, ERROR is set to 1 and DONE to 0, and VERSION is
		// incremented under the usual check.
		String cmd = "update TRANSACTION set STATUS = '"
				+ (reparse ? "13" : "4")
				+ "', RETRIES = '0', DESCR = ?, ERROR = '1', DONE = '0', CHANGED = "
				+ sqlNow
				+ ", VERSION = "
				+ (version + 1)
				+ " where ID = ? and version <= " + version;
		// Waits until this thread holds Transaction.lock for the id, sleeping briefly between
		// tries. The finally block releases the lock even when the update fails.
		while (!Transaction.lock(id))
			Helper.sleep(1);
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, "released by "
					+ username
					+ " at "
					+ now
					+ " "
					+ Helper.getTimeZoneID()
					+ " (" + Helper.getTimeZone() + ")");
			pst.setString(2, id);
			if(pst.executeUpdate() < 1){
				throw new OptimisticLockingException(id, version);
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		} finally {
			Transaction.unlock(id);
		}
	}

	public int releasePartnerTransactions(String username, String pid) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sqlNow = makeDatabaseTimestamp(now);
		int count = 0;
		// Returns sent transactions that have ERROR 1 and DONE 1, a NAME, and a status other than
		// 5 to status 4 with DONE 0.
		String cmd = "update TRANSACTION set STATUS = '4', RETRIES = '0', DESCR = ?, "+
				"DONE = '0', CHANGED = " + sqlNow + " where PID = ?" +
				" and DIR = 'S' and ERROR = '1' and DONE = '1' and NAME is not null and not STATUS = '5'";
		// Moves transactions with a closed MDN error to status 12 with MDNDONE 0. Neither
		// statement changes VERSION, and the return value is the sum of both row counts.
		String cmd2 = "update TRANSACTION set STATUS = '12', RETRIES = '0', DESCR = ?, MDNDONE = '0', CHANGED = "
				+ sqlNow + " where PID = ? and MDNERROR = '1' and MDNDONE = '1' and DONE = '0' and not STATUS = '5'";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd);
			 ManagedPreparedStatement pst2 = conn.createPreparedStatement(cmd2)) {
			pst.setString(1, "released by " + username + " at " + now + " "
					+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")");
			pst.setString(2, pid);
			count += pst.executeUpdate();

			pst2.setString(1, "MDN released by " + username + " at " + now + " "
					+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")");
			pst2.setString(2, pid);
			count += pst2.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return count;
	}

	public int resetRetryCountForPartnerTransactions(String username, String pid) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sqlNow = makeDatabaseTimestamp(now);
		int count = 0;
		// Only rows whose RETRYPATTERN ends in "*" are reset. One statement handles sent errors
		// and one handles open MDN errors, and both counts are added: for example, 3 send rows and
		// 1 MDN row return 4.
		String cmd = "update TRANSACTION set RETRIES = '0', DESCR = ?, CHANGED = " + sqlNow +
				" where PID = ?" +
				" and DIR = 'S' and ERROR = '1' and DONE = '0' and not STATUS = '5' and right(RETRYPATTERN,1) = '*'";
		String cmd2 = "update TRANSACTION set RETRIES = '0', DESCR = ?, CHANGED = "
				+ sqlNow + " where PID = ?" +
				" and MDNERROR = '1' and MDNDONE = '0' and DONE = '0' and not STATUS = '5' and right(RETRYPATTERN,1) = '*'";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd);
			 ManagedPreparedStatement pst2 = conn.createPreparedStatement(cmd2)) {
			pst.setString(1, "retry count reset by " + username + " at " + now + " "
					+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")");
			pst.setString(2, pid);
			count += pst.executeUpdate();

			pst2.setString(1, "MDN retry count reset by " + username + " at " + now + " "
					+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")");
			pst2.setString(2, pid);
			count += pst2.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return count;
	}

	public void stopTransaction(final Transaction transaction, final String username, final long version, final int statement) {
		// Uses force false and a DESCR expression that puts the user's note in front of the
		// existing text. Zero updated rows means the given version was stale.
		String cmd = statementForStopTransaction(transaction.getId(), version, transaction.getMdnerror(), statement, false, getUpdatedDesc(username, statement));
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			if (st.executeUpdate(cmd) < 1) {
				throw new OptimisticLockingException(transaction.getId(), version);
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void forceStopTransaction(final Transaction transaction, final String message, final int statement) {

		// A null DESCR is replaced by the message alone. Otherwise the message and a space are put
		// in front of it, and substr cuts the result to 1024 characters. String.valueOf turns a
		// null message into the text "null".
		String desc = (transaction.getDescr() == null) ?
            makeSqlString(String.valueOf(message)) :
            "substr(concat(" + makeSqlString(message + " ") + ",descr),1,1024)";

		// Uses the version held by the transaction object, not one passed in by the caller.
		String cmd = statementForStopTransaction(transaction.getId(), transaction.getVersion(), transaction.getMdnerror(), statement, true, desc);
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			if (st.executeUpdate(cmd) < 1) {
				throw new OptimisticLockingException(transaction.getId(), transaction.getVersion());
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Every variant sets STATUS 5, DESCR, CHANGED and VERSION+1. MSGID is renamed to '_' plus the
	 * old MSGID plus '_' plus a random UUID, so lookups by the original message id no longer find
	 * the row. The statement argument picks which completion flags are set.
	 */
	private String statementForStopTransaction(long id, long version, int mdnError, int statement, boolean force, String desc){
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String updateStatement="update TRANSACTION set";

		String setStatus=" STATUS = '"
				+ "5"
				+ "'";

		String setDescr=" DESCR = " + desc;
		String setChanged=" CHANGED = " + makeDatabaseTimestamp(now) + " ";
		String setVersion=" VERSION = " + (version + 1);
		String setMsgId=" MSGID = concat('_',MSGID,'_','" + UUID.randomUUID() + "')";
		String whereCondition=" where ID = '" + id + "' and VERSION <= " + version;

		// For statements 0 and 1, DONE is 1 when forced and 0 otherwise. Statement 2 sets ERROR to
		// 1 and, when forced, DONE to 1. Statement 3 sets DONE and MDNDONE to 1 and adds ERROR 1
		// when mdnError is 1. Any other value throws IllegalArgumentException.
		if (statement == 0 || statement == 1){
			return updateStatement + setStatus +
					"," + (force ? " DONE = '1'" : " DONE = '0'") +
					"," + setDescr +
					"," + setChanged +
					"," + setVersion +
					"," + setMsgId +
					whereCondition;
		} else if (statement == 2) {
			return  updateStatement + setStatus +
					(force ? " ," + " DONE = '1'" : "") + " , ERROR = '1'" +
					"," + setDescr +
					"," + setChanged +
					"," + setVersion +
					"," + setMsgId +
					whereCondition;
		} else if (statement == 3) {
			return  updateStatement + setStatus + " , DONE = '1'" + " , MDNDONE = '1'" + (mdnError == 1 ? " , ERROR = '1'" : "") +
					"," + setDescr +
					"," + setChanged +
					"," + setVersion +
					"," + setMsgId +
					whereCondition;
		}
		throw new IllegalArgumentException(String.format("Statement type %s is not supported.", statement));
	}

	private String getUpdatedDesc(String username, int statement ){
		// Returns an SQL expression, not a literal: the quoted note followed by the old DESCR, cut
		// to 1024 characters by the database. Values outside 0 to 3 yield an empty string, but
		// statementForStopTransaction rejects those values anyway.
		if( statement >= 0 && statement <= 3 ){
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String message = makeSqlString("manually stopped by "
					+ username
					+ " at "
					+ now
					+ " "
					+ Helper.getTimeZoneID()
					+ " ("
					+ Helper.getTimeZone()
					+ ")"
					+ "<br>was: ");
			return "substr(concat("+message+",descr),1,1024)";
		}
		return "";
	}

	public void releaseMdnForTransaction(String username, String id, long version) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sqlNow = makeDatabaseTimestamp(now);
		// Moves the transaction to status 12 with MDNDONE 0, ERROR 0 and retries cleared. Like
		// releaseTransaction, it uses the version check and holds Transaction.lock on the id.
		String cmd = "update TRANSACTION set STATUS = '12', DESCR = ?, RETRIES = '0', MDNDONE = '0', ERROR = '0', CHANGED = "
				+ sqlNow + " , VERSION = " + (version + 1)
				+ " where ID = ? and VERSION <= " + version;
		while (!Transaction.lock(id))
			Helper.sleep(1);
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, "MDN released by " + username + " at " + now + " "
					+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")");
			pst.setString(2, id);
			if(pst.executeUpdate() < 1){
				throw new OptimisticLockingException(id, version);
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		} finally {
			Transaction.unlock(id);
		}
	}

	public void releaseFrozenTransactions(String masterPid) throws SQLException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sqlNow = makeDatabaseTimestamp(now);
		// One prepared update is reused for each profile whose MASTER is masterPid, then once more
		// for masterPid itself. Each run moves that PID's status 6 rows to status 4 with ERROR 1
		// and DONE 0. The description is built into the SQL text rather than bound as a parameter.
		String rel = "update TRANSACTION set STATUS = '4', RETRIES = '0', DESCR = 'released by partner at " + now + " "
				+ Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")', ERROR = '1', DONE = '0', CHANGED = " + sqlNow
				+ " where PID = ? and STATUS = '6'";
		String selpids = "select PID from PARTNER where MASTER = " + makeSqlString(masterPid);
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(rel)) {
			try (ManagedReadStatement st = conn.createReadStatement()) {
				try (ResultSet rs = st.executeQuery(selpids)) {
					while (rs.next()) {
						String pid = rs.getString(1);
						pst.setString(1, pid);
						pst.executeUpdate();
					}
					pst.setString(1, masterPid);
					pst.executeUpdate();
				}
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public long isTransactionPending(Path f) {
		// The path is made absolute, its separators are turned into "/", and quotes are doubled.
		// For example, C:\out\a'b.txt is compared as C:/out/a''b.txt inside the literal. Returns
		// the first matching ID, or 0 when no open send transaction uses the file.
		String cmd = "select ID from TRANSACTION where NAME = '"
				+ f.toAbsolutePath().toString().replace(File.separatorChar, '/').replace("'", "''")
				+ "' and (INPROCESS = '1' or ERROR = '1') and  DONE = '0' and DIR = 'S'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return 0;
	}

	public long isMdnPending(Path f) {
		// The file name itself is used as the message id. Returns the ID of a status 11 or 12
		// transaction with that MSGID, or 0.
		String msgid = f.toFile().getName();
		String cmd = "select ID from TRANSACTION where MSGID = " + makeSqlString(msgid) + " and (STATUS = '11' or STATUS = '12')";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return 0;
	}

	public int getStatusFor(Transaction t) {
		// -1 means no row with this id exists.
		int res = -1;
		String cmd = "select STATUS from TRANSACTION where ID = '" + t.getId() + "'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					res = rs.getInt("STATUS");
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return res;
	}

	public void updateStatusInfo(Transaction t) {
		// Refreshes only STATUS and ERROR on the object; the other fields keep their in-memory
		// values, and nothing changes if the row is gone.
		String cmd = "select STATUS,ERROR from TRANSACTION where ID = '" + t.getId() + "'";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					t.setStatus(rs.getInt("STATUS"));
					t.setError(rs.getInt("ERROR"));
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public Transaction getTransactionFromMsgId(String msgid, String dir) {
		return getTransaction("MSGID = " + makeSqlString(msgid) + " and DIR = " + makeSqlString(dir));
	}

	public Transaction getTransactionFromOrgDocId(String orgDocid) {
		// A null id returns null without querying, and so does a null orgDocid in
		// getTransactionFromOrgDocId.
		if (orgDocid == null) {
			return null;
		}
		return getTransaction("ORGDOCID = " + makeSqlString(orgDocid));
	}

	public Transaction getTransactionFromId(final String id) {
		if (id == null) {
			return null;
		}
		// The numeric id arrives as a string and is compared as a quoted literal.
		return getTransaction("ID = " + makeSqlString(id));
	}

	/**
	 * @param usedFieldName e.g. "PRIMARY_REST_USED"
	 * @param deliveredFieldName e.g. "PRIMARY_REST_DELIVERED"
	 */
	public Transaction getNextFinishedRestTransaction(final String usedFieldName, final String deliveredFieldName) {
		// Selects received transactions whose used flag is 1, whose delivered flag is 0 and whose
		// ERROR is 0. SQL binds AND tighter than OR, so the filter reads DONE = 1 or (STATUS = 2
		// and AUTOACK = 0). The row with the oldest CHANGED is returned, or null when none
		// matches.
		String cmd = String.format("select T.* from TRANSACTION as T JOIN PARTNER as P ON T.PID = P.PID where T.DIR = 'R' and (T.DONE = 1 or T.STATUS = 2 and P.AUTOACK = 0) and T.ERROR = 0 and T.%s = 1 and T.%s = 0 ORDER BY T.CHANGED", usedFieldName, deliveredFieldName);
		logger.trace("Execute query '{}'.", cmd);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					return getTransaction(rs);
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	/**
	 * The queue per used field is refilled with at most 50 transactions per database query.
	 */
	@SuppressWarnings("ALL")
	public Transaction getNextFinishedRestTransactionWithDeliveryReport(final String usedFieldName, final String deliveredFieldName) {
		// The fast path polls without locking. Only when the queue is empty does the caller lock
		// it and refill it. The isEmpty check under the lock stops a second thread from refilling
		// a queue another thread has just filled. Each refill uses the deliveredFieldName of the
		// call that triggers it.
		final Queue<Transaction> queue;
		synchronized (nextFinishedRestTransactionsWithDeliveryReport) {
			queue = nextFinishedRestTransactionsWithDeliveryReport.computeIfAbsent(usedFieldName, k -> new ConcurrentLinkedQueue<>());
		}

		// try a quick read
		Transaction transaction = queue.poll();
		if (transaction != null) {
			return transaction;
		} else {
			// gain the lock and verify the queue is still empty
			synchronized (queue) {
				if (queue.isEmpty()) {
					fillQueue(queue, usedFieldName, deliveredFieldName);
				}
			}
		}

		// Can still return null after a refill, either because nothing matched or because other
		// threads emptied the queue in between.
		return queue.poll();
	}

	private void fillQueue(Queue<Transaction> queue, String usedFieldName, String deliveredFieldName) {
		// Selects sent, done transactions that requested a delivery report and are error-free or
		// in status 5, with the used flag 1 and the delivered flag 0. The oldest CHANGED comes
		// first, at most 50 per refill. The rows themselves are not changed, so the next refill
		// fetches them again unless their delivered flag has changed by then.
		final String sqlWhere = String.format("DIR = 'S' and DONE = 1 and REQUESTDR > 0 and (ERROR = 0 or STATUS = 5) and %s = 1 and %s = 0 ORDER BY CHANGED", usedFieldName, deliveredFieldName);
		List<Transaction> transactions = getTransactions(sqlWhere, 50);
		if (!transactions.isEmpty()) {
			queue.addAll(transactions);
		}
	}

	public List<Transaction> getTransactions(String sqlWhere, int maxResults) {
		List<Transaction> transactions = new ArrayList<>();
		// sqlWhere is inserted as raw SQL, including any order by, and " limit n" is appended
		// after it.
		String cmd = "select * from TRANSACTION where " + removeUnnecessaryEscapeCharacters(sqlWhere) + " limit " + maxResults;
		logger.trace("Execute query '{}'.", cmd);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				while (rs.next()) {
					transactions.add(getTransaction(rs));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return transactions;
	}

	public Transaction getTransaction(String sqlwhere) {
		// The where clause is raw SQL. Only the first row is mapped, and null is returned when
		// there is none.
		String cmd = "select * from TRANSACTION where " + removeUnnecessaryEscapeCharacters(sqlwhere);
		logger.trace("Execute query '{}'.", cmd);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					return getTransaction(rs);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	/**
	 * Removes the " escape '\'" clause from queries on MySQL.
	 *
	 * @param query Original SQL query
	 * @return Modified SQL query
	 */
	private String removeUnnecessaryEscapeCharacters(String query) {
		// MySQL already uses backslash as the default LIKE escape, so the clause is removed there;
		// other engines keep it unchanged.
		if (ConnectionManager.isMySQL()) {
			return query.replace(" escape '\\'", "");
		} else {
			return query;
		}
	}

	/**
	 * Reads by column name, so the SQL passed here must return the TRANSACTION columns, as select
	 * * or select T.* do. SERVER_ID is read via getObject so that NULL stays null instead of
	 * becoming 0. VERSION is set by reflection.
	 */
	private Transaction getTransaction(ResultSet rs) throws SQLException {
		Transaction t = new Transaction();
		t.setId(rs.getLong("ID"));
		t.setMsgid(rs.getString("MSGID"));
		t.setDocid(rs.getString("DOCID"));
		t.setOrgDocid(rs.getString("ORGDOCID"));
		t.setSubject(rs.getString("SUBJECT"));
		t.setMic(rs.getString("MIC"));
		t.setMicalg(rs.getString("MICALG"));
		t.setMdntimeout(rs.getInt("MDNTIMEOUT"));
		t.setSignmdn(rs.getInt("SIGNMDN"));
		t.setMdnssl(rs.getInt("MDNSSL"));
		t.setPid(rs.getString("PID"));
		t.setForward(rs.getString("FORWARD"));
		t.setMyid(rs.getString("MYID"));
		t.setHisid(rs.getString("HISID"));
		t.setM_ccadr(rs.getString("M_CCADR"));
		t.setM_bccadr(rs.getString("M_BCCADR"));
		t.setM_reply(rs.getString("M_REPLY"));
		t.setName(rs.getString("NAME"));
		t.setContType(rs.getString("CONTENT_TYPE"));
		t.setAs2Name(rs.getString("AS2NAME"));
		t.setSize(rs.getLong("SIZ"));
		t.setIsEAckFile(rs.getInt("IS_EACK_FILE"));
		t.setIsRelatedTo(rs.getLong("IS_RELATED_TO"));
		t.setHttpuser(rs.getString("HTTPUSER"));
		t.setHttppasswd(rs.getString("HTTPPASSWD"));
		t.setServer(rs.getString("SERVER"));
		t.setPortno(rs.getInt("PORTNO"));
		t.setUri(rs.getString("URI"));
		t.setDone(rs.getInt("DONE"));
		t.setMdndone(rs.getInt("MDNDONE"));
		t.setRequestdr(rs.getInt("REQUESTDR"));
		t.setErrorHandling(rs.getInt("ERROR_HANDLING"));
		t.setDryrun(rs.getInt("DRYRUN"));
		t.setDirectTransfer(rs.getInt("DIRECT_TRANSFER"));
		t.setMultifile(rs.getInt("MULTIFILE"));
		t.setSmtp(rs.getInt("SMTP"));
		t.setPureHttp(rs.getInt("PURE_HTTP"));
		t.setMailsrv(rs.getString("MAILSRV"));
		t.setError(rs.getInt("ERROR"));
		t.setMdnerror(rs.getInt("MDNERROR"));
		t.setDescr(rs.getString("DESCR"));
		t.setCreated(rs.getTimestamp("CREATED"));
		t.setChanged(rs.getTimestamp("CHANGED"));
		t.setStatus(rs.getInt("STATUS"));
		t.setInprocess(rs.getInt("INPROCESS"));
		t.setDir(rs.getString("DIR"));
		t.setRetries(rs.getInt("RETRIES"));
		t.setRetryPattern(rs.getString("RETRYPATTERN"));
		t.setForwardedFrom(rs.getString("FORWARDEDFROM"));
		t.setInterfaceRoot(rs.getInt("INTERFACE_ROOT"));
		t.setPrimaryRestInterfaceDelivered(rs.getInt("PRIMARY_REST_DELIVERED"));
		t.setSecondaryRestInterfaceDelivered(rs.getInt("SECONDARY_REST_DELIVERED"));
		t.setTertiaryRestInterfaceDelivered(rs.getInt("TERTIARY_REST_DELIVERED"));
		t.setQuaternaryRestInterfaceDelivered(rs.getInt("QUATERNARY_REST_DELIVERED"));
		t.setChecksumAlgorithm(rs.getString("CHECKSUM_ALGORITHM"));
		t.setChecksumDigest(rs.getString("CHECKSUM_DIGEST"));
		ReflectionUtil.setRequiredFieldValue(t, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
		Number serverId = (Number)rs.getObject("SERVER_ID");
		t.setServerId(serverId != null ? serverId.longValue() : null);
		t.setInterfaceUsage(resultSetToInterfaceUsage(rs));
		return t;
	}

	/**
	 * Copies the six flag columns into locals immediately, so the returned InterfaceUsage stays
	 * valid after the result set moves on or closes.
	 */
	InterfaceUsage resultSetToInterfaceUsage(final ResultSet resultSet) throws SQLException {
		int primary = resultSet.getInt(Database.PRIMARY_USED_COLUMN);
		int secondary = resultSet.getInt(Database.SECONDARY_USED_COLUMN);
		int primaryRest = resultSet.getInt(Database.PRIMARY_REST_USED_COLUMN);
		int secondaryRest = resultSet.getInt(Database.SECONDARY_REST_USED_COLUMN);
		int tertiaryRest = resultSet.getInt(Database.TERTIARY_REST_USED_COLUMN);
        int quaternaryRest = resultSet.getInt(Database.QUATERNARY_REST_USED_COLUMN);

		return new InterfaceUsage() {
			@Override
			public int getPrimaryInterfaceUsed() {
				return primary;
			}

			@Override
			public int getSecondaryInterfaceUsed() {
				return secondary;
			}

			@Override
			public int getPrimaryRestInterfaceUsed() {
				return primaryRest;
			}

			@Override
			public int getSecondaryRestInterfaceUsed() {
				return secondaryRest;
			}

			@Override
			public int getTertiaryRestInterfaceUsed() {
				return tertiaryRest;
			}

            @Override
            public int getQuaternaryRestInterfaceUsed() {
                return quaternaryRest;
            }
        };
	}

	/**
	 * Collects each distinct creation date as YYYY-MM-DD. For each date it also adds the values
	 * Helper.adjustDate gives for -24 and +24, cut to ten characters, plus today and today shifted
	 * by +24. The set removes duplicates, and sorting fixed-width YYYY-MM-DD text orders it
	 * chronologically.
	 */
	public String[] getTransactionDates() {
		HashSet<String> tmp = new HashSet<>();
		String query = "select distinct to_char(CREATED,'YYYY-MM-DD') from TRANSACTION";
		if (ConnectionManager.isMySQL()) {
			query = "select distinct left(CREATED,10) from TRANSACTION";
		}
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					String date = rs.getString(1);
					tmp.add(date);
					tmp.add(Helper.adjustDate(date, -24, false).substring(0, 10));
					tmp.add(Helper.adjustDate(date, 24, false).substring(0, 10));
				}
				String now = Helper.today();
				tmp.add(now);
				tmp.add(Helper.adjustDate(now, 24, false).substring(0, 10));
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		String[] dates = new String[tmp.size()];
		tmp.toArray(dates);
		Arrays.sort(dates);
		return dates;
	}

	public ArrayList<String> getTransactionColumnValues(String column) {
		ArrayList<String> ids = new ArrayList<>();
		// The column name is inserted as SQL text. Each distinct value appears once, and a NULL
		// value appears as a null entry.
		String query = "select distinct " + column + " from TRANSACTION";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					String pid = rs.getString(1);
					ids.add(pid);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return ids;
	}

	/**
	 * Filled with the used column, the delivered column and 1 or 0. For example, a channel using
	 * PRIMARY_REST_USED and PRIMARY_REST_DELIVERED with delivered true gives T.PRIMARY_REST_USED=1
	 * and T.PRIMARY_REST_DELIVERED=1. distinct returns each ID once even when the join matches
	 * several PARTNER rows.
	 */
	private final static String QUERY_TRANSACTIONS_DELIVERED_OR_RETRIEVED = "select distinct T.ID from TRANSACTION as T JOIN PARTNER as P ON T.PID = P.PID where T.DIR = 'R' and (T.DONE=1 or T.STATUS=2 and P.AUTOACK=0) and T.ERROR=0 and T.%s=1 and T.%s=%d";

	public List<Long> getTransactionIds(final RestReceiveChannel channel, final boolean delivered) {
		final String sqlQuery = getSqlQueryForDeliveredOrRetrievedTransactions(channel, delivered);
		return getTransactionIds(sqlQuery);
	}

	private String getSqlQueryForDeliveredOrRetrievedTransactions(final RestReceiveChannel channel, final boolean delivered) {
		return String.format(QUERY_TRANSACTIONS_DELIVERED_OR_RETRIEVED, channel.getUsedFieldName(), channel.getDeliveredFieldName(), (delivered ? 1 : 0));
	}

	/**
	 * Same selection as fillQueue, but without ordering or a limit, and returning only IDs.
	 */
	private final static String QUERY_TRANSACTIONS_DELIVERED_OR_RETRIEVED_WITH_DELIVERY_REPORT = "select ID" +
			" from TRANSACTION" +
			" where DIR = 'S'" +
			" and DONE = 1" +
			" and REQUESTDR > 0" +
			" and (ERROR = 0 or STATUS = 5)" +
			" and %s=1" +
			" and %s=%d";

	public List<Long> getTransactionIdsWithDeliveryReport(RestReceiveChannel channel, boolean delivered) {
		final String sqlQuery = getSqlQueryForDeliveredOrRetrievedTransactionsWithDeliveryReport(channel, delivered);
		return getTransactionIds(sqlQuery);
	}

	private String getSqlQueryForDeliveredOrRetrievedTransactionsWithDeliveryReport(RestReceiveChannel channel, boolean delivered) {
		return String.format(QUERY_TRANSACTIONS_DELIVERED_OR_RETRIEVED_WITH_DELIVERY_REPORT, channel.getUsedFieldName(), channel.getDeliveredFieldName(), (delivered ? 1 : 0));
	}

	private List<Long> getTransactionIds(final String sqlQuery) {
		// Expects the ID in the first column of whatever query is passed in.
		List<Long> ids = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlQuery)) {
				while (rs.next()) {
					Long id = rs.getLong(1);
					ids.add(id);
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return ids;
	}

	public int delOldTransactions(final int age, final Bool stopRequest) {
		// Age is in days and compared with the database's datediff, whose arguments differ between
		// MySQL and HSQLDB. Only done rows that are error-free or in status 5 are removed. The
		// return value is the count found before deleting, even if stopRequest ends the deletion
		// early. An age of 0 or less does nothing and returns 0.
		if (age <= 0)
			return 0;
		String where;
		//done for Mysql, and HSQL
		if (ConnectionManager.isMySQL()) {
			where = "datediff(now(),CREATED) > " + age;
		} else {
			where = "datediff('dd',CREATED,now()) > " + age;
		}
		where += " and DONE = '1' and (ERROR = '0' or STATUS = 5)";
		String sql = "select count(ID) from TRANSACTION where " + where;
		try (ManagedReadStatement stro = conn.createReadStatement()) {
			try (ResultSet rs = stro.executeQuery(sql)) {
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0) {
						deleteTransactions(where, stopRequest);
					}
					return count;
				} else {
					throw new SQLException("select count failed");
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return 0;
	}

	public long reduceTransactionCount(long num, Bool stopRequest) {
		// Keeps at most num finished rows by deleting the oldest surplus, ordered by CREATED. For
		// example, 1200 finished rows with num 1000 give diff 200, so the 200 oldest are deleted
		// and 200 is returned. Returns 0 when num is not positive or the count is within the
		// limit.
		if (num > 0) {
			String where = "DONE = '1' and (ERROR = '0' or STATUS = 5)";
			String sql = "select count(ID) from TRANSACTION where DONE = '1' and (ERROR = '0' or STATUS = 5)";
			try (ManagedReadStatement stro = conn.createReadStatement()) {
				try (ResultSet rs = stro.executeQuery("select count(ID) from TRANSACTION where DONE = '1' and (ERROR = '0' or STATUS = 5)")) {
					if (rs.next()) {
						int count = rs.getInt(1);
						if (count > num) {
							long diff = count - num;
							deleteTransactions(where + " order by CREATED", diff, stopRequest);
							return diff;
						}
					} else {
						throw new SQLException("select count failed");
					}
				}
			} catch (SQLException|IOException e) {
				Eas2Thread.doPanicShutdown(e);
			}
		}
		return 0;
	}

	/**
	 * Deletes one transaction at a time: first its MULTIFILE rows, then its MDN_MESSAGE row on
	 * MySQL only, then the transaction itself. The loop ends when max reaches 0, the select runs
	 * out or stopRequest turns true. It therefore stops only between transactions, never in the
	 * middle of one.
	 */
	private void deleteTransactions(String where, long max, Bool stopRequest) throws SQLException {
		String delmulti = "delete from MULTIFILE where TID = ?";
		String delmdnmsg = "delete from MDN_MESSAGE where TID = ?";
		String deltrans = "delete from TRANSACTION where ID = ?";
		String select = "select ID from TRANSACTION where " + where;
		try (ManagedPreparedStatement pstmulti = conn.createPreparedStatement(delmulti)) {
			try (ManagedPreparedStatement pstmdnmsg = conn.createPreparedStatement(delmdnmsg)) {
				try (ManagedPreparedStatement psttrans = conn.createPreparedStatement(deltrans)) {
					try (ManagedReadStatement stro = conn.createReadStatement()) {
						try (ResultSet rs = stro.executeQuery(select)) {
							while (max > 0 && rs.next() && !stopRequest.booleanValue()) {
								long id = rs.getLong("ID");
								pstmulti.setLong(1, id);
								pstmulti.executeUpdate();
								// MDN messages exist only off HSQLDB, as insertMdnMessage shows,
								// so their delete is skipped elsewhere.
								if (ConnectionManager.isMySQL()) {
									pstmdnmsg.setLong(1, id);
									pstmdnmsg.executeUpdate();
								}
								psttrans.setLong(1, id);
								psttrans.executeUpdate();
								// The id is set only for the debug line and reset right after, so
								// later log lines on this thread are not tagged with it.
								Logging.setTransactionNum(id);
								logger.debug("Delete transaction.");
								Logging.resetTransactionNum();
								max--;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	private void deleteTransactions(String where, Bool stopRequest) throws SQLException {
		// Long.MAX_VALUE serves as "no limit".
		deleteTransactions(where, Long.MAX_VALUE, stopRequest);
	}

	public String[] getSplitTransactionPids(final Optional<Long> serverId) {
		HashSet<String> tmp = new HashSet<>();
		String whereServer = whereServerId(serverId);
		// Lists PIDs of open sent transactions in status 7, optionally limited to one server.
		String query = "select distinct PID from TRANSACTION where DONE = '0' and DIR = 'S' and STATUS = '7'" + whereServer + " order by PID";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					tmp.add(rs.getString(1));
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		String[] pids = new String[tmp.size()];
		tmp.toArray(pids);
		return pids;
	}

	private String whereServerId(final Optional<Long> serverId){
		// An empty Optional means all servers. A present value appends an unquoted comparison, for
		// example " and SERVER_ID = 7".
		return serverId.isPresent() ? (" and SERVER_ID = "+serverId.get()):"";
	}

	public String[] getErrorTransactionPids(final Optional<Long> serverId) {
		HashSet<String> tmp = new HashSet<>();
		String whereServer = whereServerId(serverId);
		// Combines PIDs with open send errors, excluding status 6, and PIDs with open MDN errors;
		// UNION returns each PID once.
		String select1 = "select distinct PID from TRANSACTION where (ERROR = '1' and DONE = '0' and DIR = 'S' and not STATUS = '6')" + whereServer;
		String select2 = "select distinct PID from TRANSACTION where (MDNERROR = '1' and MDNDONE = '0' and DIR = 'R')" + whereServer;
		String query = select1 + " UNION " + select2 + " order by PID";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					tmp.add(rs.getString(1));
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		String[] pids = new String[tmp.size()];
		tmp.toArray(pids);
		return pids;
	}

	public TransactionIterator getSplitTransactions(final String pid, final Optional<Long> serverId) {
		// If the iterator cannot be opened, the panic shutdown is triggered and null is returned.
		try {
			String serverWhere = whereServerId(serverId);
			String sqlwhere = "DONE = '0' and DIR = 'S' and STATUS = '7' and PID = " + makeSqlString(pid) + serverWhere;
			return new TransactionIterator(sqlwhere);
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public TransactionIterator getErrorTransactions(final String pid, final Optional<Long> serverId) {
		try {
			String sqlwhere;
			String serverWhere = whereServerId(serverId);
			sqlwhere = "ERROR = '1' and DONE = '0' and DIR = 'S' and not STATUS = '6' and PID = " + makeSqlString(pid);
			// A null pid is matched with "PID is null" instead of the "PID = null" text that
			// makeSqlString would produce.
			if (pid == null) {
				sqlwhere = "ERROR = '1' and DONE = '0' and DIR = 'S' and not STATUS = '6' and PID is null";
			}
			sqlwhere += serverWhere;
			return new TransactionIterator(sqlwhere);
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public TransactionIterator getMdnErrorTransactions(String pid) {
		try {
			String sqlwhere;
			// A null pid is likewise matched with "is null".
			if (pid == null) {
				sqlwhere = "MDNERROR = '1' and MDNDONE = '0' and DIR = 'R' and PID is null";
			} else {
				sqlwhere = "MDNERROR = '1' and MDNDONE = '0' and DIR = 'R' and PID = " + makeSqlString(pid);
			}
			return new TransactionIterator(sqlwhere);
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public TransactionIterator getMdnWaitTransactions(final Optional<Long> serverId) {
		try {
			String serverWhere = whereServerId(serverId);
			// Selects open sent transactions in status 1 or 2 with a positive MDNTIMEOUT.
			String sqlwhere = "(STATUS = '2' or STATUS = '1') and DONE = '0' and DIR = 'S' and MDNTIMEOUT > '0'" + serverWhere;
			return new TransactionIterator(sqlwhere);
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public TransactionIterator getOrphanTransactionsForReparse(final Optional<Long> serverId) {
		try {
			String serverWhere = whereServerId(serverId);
			// Selects received error transactions in status 13 that have no partner and are not in
			// process.
			String sqlwhere = "ERROR = '1' and DONE = '0' and INPROCESS = '0' and DIR = 'R' and STATUS = '13' and PID is null" + serverWhere;
			return new TransactionIterator(sqlwhere);
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public TransactionIterator selectTransactions(String sqlwhere) throws SQLException {
		return new TransactionIterator(sqlwhere);
	}

	/**
	 * Runs a count and then the select, newest ID first. The private no-argument constructor is
	 * the one TransactionPartnerIterator implicitly calls, so that subclass can run its own joined
	 * queries instead.
	 */
	public class TransactionIterator extends IteratorBase {
		private TransactionIterator(){}

		public TransactionIterator(String sqlwhere) throws SQLException {
			String countQuery = "select count(ID) from TRANSACTION where " + removeUnnecessaryEscapeCharacters(sqlwhere);
			String selectQuery = "select * from TRANSACTION where " + removeUnnecessaryEscapeCharacters(sqlwhere) + " order by ID desc";
			select(countQuery, selectQuery);
		}

		public Transaction next() {
			Transaction t = null;
			try {
				// count is compared with the size from the count query, so rows added after
				// counting are not returned, and next yields null once either limit is reached.
				if (count < size && rs.next()) {
					count++;
					t = getTransaction(rs);
				}
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return t;
		}
	}

	public TransactionIterator getStopRetriesForOldTransactionsIterator(int maxRetryAge) throws SQLException {
		// Selects open transactions with a non-zero ERROR that are more than maxRetryAge days old.
		String where;
		//done for Mysql, and HSQL
		if (ConnectionManager.isMySQL()) {
			where = "datediff(now(),CREATED) > " + maxRetryAge;
		} else {
			where = "datediff('dd',CREATED,now()) > " + maxRetryAge;
		}
		where += " and DONE = '0' and ERROR != '0'";
		return new TransactionIterator(where);
	}

	public TransactionIterator getStopOldTransactionsIterator(int maxOpenAge) throws SQLException {
		// Selects rows more than maxOpenAge days old that are either still open, or done with an
		// error and not in status 5.
		String where;
		//done for Mysql, and HSQL
		if (ConnectionManager.isMySQL()) {
			where = "datediff(now(),CREATED) > " + maxOpenAge;
		} else {
			where = "datediff('dd',CREATED,now()) > " + maxOpenAge;
		}
		where += " and (DONE = '0' OR (DONE = '1' and ERROR != '0' and STATUS != '5'))";

		return new TransactionIterator(where);
	}

	public TransactionIterator getOverDueTransactionsDeliveredIterator(final int overDueAge) throws SQLException {
		// DATE_ADD with INTERVAL MINUTE is MySQL syntax. For example, overDueAge 30 selects
		// received transactions last changed more than 30 minutes ago that at least one used REST
		// channel has marked delivered. The T. and P. aliases require the joined queries of
		// TransactionPartnerIterator.
		final String where =
			"DATE_ADD(T.CHANGED, INTERVAL " + overDueAge + " MINUTE) < now()" +
			" and T.DIR = 'R' and (T.DONE = 1 or T.STATUS = 2 and P.AUTOACK = 0)" +
			" and T.ERROR = 0" +
			" and ((T.PRIMARY_REST_USED = 1 and T.PRIMARY_REST_DELIVERED = 1)" +
			  " or (T.SECONDARY_REST_USED = 1 and T.SECONDARY_REST_DELIVERED = 1)" +
			  " or (T.TERTIARY_REST_USED = 1 and T.TERTIARY_REST_DELIVERED = 1)" +
              " or (T.QUATERNARY_REST_USED = 1 and T.QUATERNARY_REST_DELIVERED = 1)" +
			  ")";
		return new TransactionPartnerIterator(where);
	}

	public TransactionIterator getOverDueDeliveryReportDeliveredIterator(final int overDueAge) throws SQLException {
		// The same check for sent transactions with a delivery report. It reads TRANSACTION alone,
		// so the plain iterator is enough.
		final String where =
			"DATE_ADD(CHANGED, INTERVAL " + overDueAge + " MINUTE) < now()" +
			" and DIR = 'S'" +
			" and DONE = 1" +
			" and REQUESTDR > 0" +
			" and (ERROR = 0 or STATUS = 5)" +
			" and ((PRIMARY_REST_USED = 1 and PRIMARY_REST_DELIVERED = 1)" +
			  " or (SECONDARY_REST_USED = 1 and SECONDARY_REST_DELIVERED = 1)" +
			  " or (TERTIARY_REST_USED = 1 and TERTIARY_REST_DELIVERED = 1)" +
              " or (QUATERNARY_REST_USED = 1 and QUATERNARY_REST_DELIVERED = 1)" +
			  ")";
		return new TransactionIterator(where);
	}

	/**
	 * Both queries join PARTNER on PID, so transactions whose PID has no partner are left out of
	 * both the count and the select.
	 */
	public class TransactionPartnerIterator extends TransactionIterator {
		public TransactionPartnerIterator(String sqlwhere) throws SQLException {
			final String countQuery = "select count(T.ID) from TRANSACTION as T JOIN PARTNER as P ON T.PID = P.PID where " + removeUnnecessaryEscapeCharacters(sqlwhere);
			final String selectQuery = "select T.* from TRANSACTION as T JOIN PARTNER as P ON T.PID = P.PID where " + removeUnnecessaryEscapeCharacters(sqlwhere) + " order by T.ID desc";
			select(countQuery, selectQuery);
		}
	}

	public void delAllTransactions() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			// Removes only TRANSACTION rows; MULTIFILE and MDN_MESSAGE have their own delete
			// methods.
			String cmd = "delete from transaction";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * TID ties the file to its transaction. Name, content type and AS2 name go through
	 * setUtf8String, like the transaction's own text fields.
	 */
	public void writeMultifile(Multifile f) {
		String cmd = "insert into MULTIFILE " + "(TID,NAME,CONTENT_TYPE,CONTENT_ID,AS2NAME,SIZ,CHECKSUM_ALGORITHM,CHECKSUM_DIGEST)" + "values "
				+ "(?,?,?,?,?,?,?,?)";

		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setLong(i++, f.getTid());
			pst.setUtf8String(i++, f.getName());
			pst.setUtf8String(i++, f.getContType());
			pst.setString(i++, f.getContId());
			pst.setUtf8String(i++, f.getAs2name());
			pst.setLong(i++, f.getSize());
			pst.setString(i++, f.getChecksumAlgorithm());
			pst.setString(i++, f.getChecksumDigest());
			pst.executeUpdate();
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void delMultifile(long tid) {
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from MULTIFILE where TID = " + tid;
			st.executeUpdate(cmd);
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void delAllMultifiles() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from multifile";
			st.executeUpdate("delete from multifile");
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public MultifileIterator getMultifilesForTransaction(Transaction t) {
		// Returns null after the panic shutdown if the iterator cannot be opened; otherwise the
		// caller must close it.
		MultifileIterator mfi = null;
		try {
			mfi = selectMultifiles("TID = '" + t.getId() + "'");
		} catch (SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return mfi;
	}

	public MultifileIterator selectMultifiles(String sqlwhere) throws SQLException {
		return new MultifileIterator(sqlwhere);
	}

	/**
	 * Files come out in ascending ID order.
	 */
	public class MultifileIterator extends IteratorBase {
		public MultifileIterator(String sqlwhere) throws SQLException {
			String countQuery = "select count(ID) from MULTIFILE where " + sqlwhere;
			String selectQuery = "select * from MULTIFILE where " + sqlwhere + " order by ID";
			select(countQuery, selectQuery);
		}

		public Multifile next() {
			Multifile f = null;
			try {
				if (count < size && rs.next()) {
					count++;
					f = new Multifile();
					f.setId(rs.getLong("ID"));
					f.setTid(rs.getLong("TID"));
					f.setName(rs.getString("NAME"));
					f.setContType(rs.getString("CONTENT_TYPE"));
					f.setContId(rs.getString("CONTENT_ID"));
					f.setAs2name(rs.getString("AS2NAME"));
					f.setSize(rs.getLong("SIZ"));
					f.setChecksumAlgorithm(rs.getString("CHECKSUM_ALGORITHM"));
					f.setChecksumDigest(rs.getString("CHECKSUM_DIGEST"));
				}
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return f;
		}
	}

	public void insertMdnMessage(long tid, String msg) {
		// Tries the insert first, and only error code 1062 lets execution fall through to the
		// update. After a successful insert the update still runs and writes the same message
		// again. Any other failure is wrapped in IllegalStateException instead of shutting down.
		// On HSQLDB nothing is stored.
		if (ConnectionManager.isHSQLDB()) {
			return;
		}
		final String cmdInsert = "insert into MDN_MESSAGE " + "(TID,MESSAGE)" + "values " + "(?,?)";
		final String cmdUpdate = "update MDN_MESSAGE set MESSAGE = ? where TID = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmdInsert)) {
			int i = 1;
			pst.setLong(i++, tid);
			pst.setString(i++, msg);
			pst.executeUpdate();
		} catch(SQLIntegrityConstraintViolationException ex){
			if (ex.getErrorCode() != 1062) {//update since message already exists
				throw new IllegalStateException(ex);
			}
		} catch(IOException|SQLException ex){
			throw new IllegalStateException(ex);
		}
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmdUpdate)) {
			int i = 1;
			pst.setString(i++, msg);
			pst.setLong(i++, tid);
			pst.executeUpdate();
		} catch(IOException|SQLException ex){
			throw new IllegalStateException(ex);
		}
	}

	public String getMdnMessage(long tid) {
		// Always null on HSQLDB, since nothing is stored there.
		if(ConnectionManager.isHSQLDB()){
			return null;
		}
		String sqlSelect = "select MESSAGE from MDN_MESSAGE where TID = "+tid;
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlSelect)) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public void delObsoleteMdnMessages() {
		// Checks every stored TID against its transaction. The deletions run on separate
		// statements while the TID result set is still open.
		if(ConnectionManager.isHSQLDB()){
			return;
		}
		final String sqlSelect = "select TID from MDN_MESSAGE";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(sqlSelect)) {
				while (rs.next()) {
					deleteMdnMessageForTidIfObsolete(rs.getLong(1));
				}
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	private void deleteMdnMessageForTidIfObsolete(long tid){
		// A message is kept while its transaction is not done, or while any REST interface the
		// transaction uses has a delivered value below 2. It is deleted once all used interfaces
		// reach 2 or more, or when the transaction no longer exists.
		Transaction t = getTransactionFromId(Long.toString(tid));
		if(t != null){
			if(t.getDone() == 0){
				return;
			}else if(t.getPrimaryRestInterfaceUsed() != 0 && t.getPrimaryRestInterfaceDelivered() < 2){
				return;
			}else if(t.getSecondaryRestInterfaceUsed() != 0 && t.getSecondaryRestInterfaceDelivered() < 2){
				return;
			}else if(t.getTertiaryRestInterfaceUsed() != 0 && t.getTertiaryRestInterfaceDelivered() < 2){
				return;
			}else if(t.getQuaternaryRestInterfaceUsed() != 0 && t.getQuaternaryRestInterfaceDelivered() < 2){
				return;
			}
		}
		String sql = "delete from MDN_MESSAGE where TID = '" + tid + "'";
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			st.executeUpdate(sql);
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	public void writeLogEntry(int level, long tid, String thread, String text) {
		// CREATED is stored as the Timestamp's text. The message is cut to its first 2048
		// characters by Helper.leftstring, and null text becomes empty.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String cmd = "insert into LOG " + "(LOGLEVEL,TID,PROCESS,THREAD,CREATED,TEXT)" + "values " + "(?,?,?,?,?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setInt(i++, level);
			pst.setLong(i++, tid);
			pst.setString(i++, eas2s.getProcessId());
			pst.setString(i++, thread);
			pst.setString(i++, now.toString());
			pst.setString(i++, Helper.leftstring((text != null ? text : ""), 2048));
			pst.executeUpdate();
		} catch (IOException ex) {
			Eas2Thread.doPanicShutdown(ex);
		} catch (SQLException ex) {
			// Calls itself with "Binary data" plus the original length, for example "Binary data:
			// length 312", in place of the text.
			if (ex.getErrorCode() == ENCODING_ERROR) {
				String message = "Binary data";
				if (text != null)
					message = message + ": length " + text.length();
				writeLogEntry(level, tid, thread, message);
			} else {
				Eas2Thread.doPanicShutdown(ex);
			}
		}
	}

	public LogLine[] getLogLinesForTid(String tid) {
		// Works in two steps. First it finds every process and thread that wrote lines for the
		// tid, then it reads all lines from those processes and threads, which can include other
		// transactions' lines. Above 50000 lines, only LOGLEVEL over 10000 is kept. Columns are
		// read by position in the order ID, LOGLEVEL, TID, PROCESS, THREAD, CREATED, TEXT.
		if (!PropertyReader.isDatabaseLogging()) {
			return new LogLine[0];
		}
		String query1 = "select distinct PROCESS,THREAD from LOG where TID = " + makeSqlString(tid);
		TreeSet<String> processes = new TreeSet<>();
		ArrayList<String> threads = new ArrayList<>();

		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query1)) {
				while (rs.next()) {
					processes.add(rs.getString(1));
					threads.add(rs.getString(2));
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		String queryBase = " from LOG where PROCESS in (";
		for (String process : processes) {
			queryBase += (makeSqlString(process) + ",");
		}
		// Drops the trailing comma. The built query runs only when processes is not empty, and
		// otherwise the result is an empty array.
		queryBase = queryBase.substring(0, (queryBase.length() - 1));
		queryBase += ") and THREAD in (";
		for (String thread : threads) {
			queryBase += (makeSqlString(thread) + ",");
		}
		queryBase = queryBase.substring(0, (queryBase.length() - 1));
		queryBase += ")";
		String query2 = "select count(id)" + queryBase;
		long count = 0;

		ArrayList<LogLine> res = new ArrayList<>();
		if (!processes.isEmpty()) {
			try (ManagedReadStatement st = conn.createReadStatement()) {
				try (ResultSet rs = st.executeQuery(query2)) {
					while (rs.next()) {
						count = rs.getLong(1);
					}
				}
			} catch (SQLException|IOException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			String query3 = "select *" + queryBase;
			if (count > 50000) {
				query3 += " and LOGLEVEL > 10000";
			}

			try (ManagedReadStatement st = conn.createReadStatement()) {
				try (ResultSet rs = st.executeQuery(query3)) {
					while (rs.next()) {
						LogLine ll = new LogLine();
						ll.setId(rs.getLong(1));
						ll.setLevel(rs.getInt(2));
						ll.setTid(rs.getLong(3));
						ll.setProcess(rs.getString(4));
						ll.setThread(rs.getString(5));
						ll.setCreated(rs.getString(6));
						ll.setText(rs.getString(7));
						res.add(ll);
					}
				}
			} catch (SQLException|IOException e) {
				Eas2Thread.doPanicShutdown(e);
			}
		}
		LogLine[] loglines = new LogLine[res.size()];
		res.toArray(loglines);
		return loglines;
	}

	/**
	 * delete LogLines with age in days
	 * 
	 * @param age
	 */
	public void delOldLogLines(long age) {
		// Converts the age in days to milliseconds in long arithmetic: 30 days give 30 × 86 400
		// 000 = 2 592 000 000 ms. Lines whose CREATED text sorts before that cutoff are deleted,
		// compared in the same Timestamp text form that writeLogEntry stores. An age of 0 or less
		// deletes nothing.
		if (age > 0) {
			long ageMillis = age * 24 * 60 * 60 * 1000;
			Timestamp compare = new Timestamp(System.currentTimeMillis() - ageMillis);
			String sql = "delete from LOG where CREATED < '" + compare + "'";
			try (ManagedWriteStatement st = conn.createWriteStatement()) {
				st.executeUpdate(sql);
			} catch (SQLException|IOException e) {
				Eas2Thread.doPanicShutdown(e);
			}
		}
	}

	public PartnerIterator selectPartners(String sqlwhere) throws SQLException {
		return new PartnerIterator(sqlwhere);
	}

	/**
	 * Maps rows the same way selectPartner does and also loads certificates, running one
	 * repository query per row while its own result set stays open.
	 */
	public class PartnerIterator extends IteratorBase {
		public PartnerIterator(String sqlwhere) throws SQLException {
			String countQuery = "select count(ID) from partner_view where " + sqlwhere;
			String selectQuery = "select * from partner_view where " + sqlwhere;
			select(countQuery, selectQuery);
		}

		public Partner next() {
			Partner p = null;
			try {
				if (count < size && rs.next()) {
					count++;
					p = new Partner();
					p.setId(rs.getLong("ID"));
					p.setPid(rs.getString("PID"));
					p.setMaster(rs.getString("MASTER"));
					p.setForward(rs.getString("FORWARD"));
					p.setMyid(rs.getString("MYID"));
					p.setHisid(rs.getString("HISID"));
					p.setUseallkeys(rs.getInt("USEALLKEYS"));
					p.setKeyalias(rs.getString("KEYALIAS"));
					p.setKeyalias2(rs.getString("KEYALIAS2"));
					p.setMykeyalias(rs.getString("MYKEYALIAS"));
					p.setMykeyalias2(rs.getString("MYKEYALIAS2"));
					p.setCipher(rs.getString("CIPHER"));
					p.setSignAlgo(rs.getString("SIGN_ALGO"));
					p.setMicAlg(rs.getString("MICALG"));
					p.setSslCiphers(rs.getString("SSL_CIPHERS"));
					p.setSslProtocols(rs.getString("SSL_PROTOCOLS"));
					p.setUsessl(rs.getInt("USESSL"));
					p.setMysslkey(rs.getString("MYSSLKEY"));
					p.setUsesni(rs.getInt("USESNI"));
					p.setSniServerName(rs.getString("SNI_SERVERNAME"));
					p.setPurehttp(rs.getInt("PUREHTTP"));
					p.setFormdata(rs.getInt("FORMDATA"));
					p.setHttpuser(rs.getString("HTTPUSER"));
					p.setHttppasswd(rs.getString("HTTPPASSWD"));
					p.setServer(rs.getString("SERVER"));
					p.setPortno(rs.getInt("PORTNO"));
					p.setUri(rs.getString("URI"));
					p.setStl(rs.getInt("STL"));
					p.setAckmode(rs.getInt("ACKMODE"));
					p.setMdntimeout(rs.getInt("MDNTIMEOUT"));
					p.setEmail(rs.getString("EMAIL"));
					p.setEmailOSnd(rs.getString("EMAILOSND"));
					p.setEmailORcv(rs.getString("EMAILORCV"));
					p.setEmailOMdnTO(rs.getString("EMAILOMDNTO"));
					p.setEmailDryRun(rs.getString("EMAILDRYRUN"));
					p.setSign(rs.getInt("SIGN"));
					p.setEncrypt(rs.getInt("ENCRYPT"));
					p.setCompress(rs.getInt("COMPRS"));
					p.setAutoack(rs.getInt("AUTOACK"));
					p.setSmtp(rs.getInt("SMTP"));
					p.setMailsrv(rs.getString("MAILSRV"));
					p.setReceiptMode(rs.getInt("RECEIPTMODE"));
					p.setReceiptText(rs.getString("RECEIPTTEXT"));
					p.setRetryPattern(rs.getString("RETRYPATTERN"));
					p.setEnabled(rs.getInt("ENABLED"));
					p.setStopReceiving(rs.getInt("STOP_RECEIVING"));
					p.setLegacyMDN(rs.getInt("LEGACY_MDN"));
					p.setDescr(rs.getString("DESCR"));
					p.setInterfaceRoot(rs.getInt("INTERFACE_ROOT"));
					p.setCmdOnRecv(rs.getInt("CMD_ON_RECV"));
					p.setForceSingleFile(rs.getInt("FORCE_SNGL_FILE"));
					p.setCustNo(rs.getString("CUST_NO"));
					ReflectionUtil.setRequiredFieldValue(p, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
					
					p.setInterfaceUsage(resultSetToInterfaceUsage(rs));

					p.setDown(rs.getInt("DOWN"));
					p.setPartnerCerts(getPartnerCerts(p.getPid()));
				}
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return p;
		}
	}

	/**
	 * add a new client certificate
	 */
	public void addAs2Cert(As2Cert c) throws SQLException {
		// A new certificate starts at VERSION 1, which later optimistic updates compare against. A
		// unique violation is reported as DuplicateKeyException for the alias.
		String cmd = "insert into AS2CERT "
				+ "(ALIAS,NAME,PRIV,DFLT1,DFLT2,EMAILOCERT,DESCR, KEYSTORE, VERSION) "
				+ "values "
				+ "(?,?,?,?,?,?,?,?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, c.getAlias());
			pst.setString(i++, c.getName());
			pst.setInt(i++, c.getPriv());
			pst.setInt(i++, c.getDflt1());
			pst.setInt(i++, c.getDflt2());
			pst.setString(i++, c.getEmailOCert());
			pst.setString(i++, c.getCommentCert());
			pst.setByteArray(i++, c.getKeyStore());
			pst.setInt(i++, 1);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLIntegrityConstraintViolationException integrityConstraintViolationException) {
			throwDuplikateKeyExceptionIfNeeded(c.getAlias(), integrityConstraintViolationException);
		}
	}

	/**
	 * update an existing client certificate
	 */
	public void updAs2Cert(As2Cert c) throws SQLException {
		// Matches by ALIAS under the version check and overwrites every editable column, including
		// the key store.
		String cmd = "update AS2CERT set "
				+ "NAME = ?, "
				+ "PRIV = ?, "
				+ "DFLT1 = ?, "
				+ "DFLT2 = ?, "
				+ "EMAILOCERT = ? , "
				+ "DESCR = ?  ,"
				+ "KEYSTORE = ?, "
				+ "VERSION = ? "
				+ "where ALIAS = ? and VERSION <= ? ";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, c.getName());
			pst.setInt(i++, c.getPriv());
			pst.setInt(i++, c.getDflt1());
			pst.setInt(i++, c.getDflt2());
			pst.setString(i++, c.getEmailOCert());
			pst.setString(i++, c.getCommentCert());
			pst.setByteArray(i++, c.getKeyStore());
			pst.setLong(i++, c.getVersion()+1);
			pst.setString(i++,c.getAlias());
			pst.setLong(i++, c.getVersion());
			if (pst.executeUpdate() < 1) {
				throw new OptimisticLockingException(c.getAlias(), c.getVersion());
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Lower-cases both sides, so the alias match ignores case. Only the first match in alias order
	 * is returned, or null when none matches. In the Connect version the iterator also restricts
	 * matches to the license aliases.
	 */
	public As2Cert getAs2Cert(final String alias) {
		try (As2CertIterator it = selectCerts(String.format("LOWER(ALIAS)=%s", makeSqlString(alias.toLowerCase())))) {
			return it.next();
		} catch (final SQLException | IOException ex) {
			Eas2Thread.doPanicShutdown(ex);
			return null;
		}
	}

	/**
	 * set a default certificate
	 * 
	 * @param alias
	 *            alias of certificate to be set default
	 * @param num
	 *            default number 1, 2 or 3
	 */
	public void setAs2CertDefault(String alias, int num, long version) throws SQLException {
		// The column name is built from num, so num 2 targets DFLT2. First every certificate
		// holding that default is cleared without a version check; then the flag is set on the
		// alias under the check. A stale version throws after the clearing has already run.
		String cmd1 = "update AS2CERT set DFLT" + num + " = 0 where DFLT" + num + " = 1";
		String cmd2 = "update AS2CERT set DFLT" + num + " = 1, VERSION=? where ALIAS = ? and VERSION <= ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd1)) {
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		}
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd2)) {
			pst.setLong(1, version+1);
			pst.setString(2,  alias);
			pst.setLong(3, version);
			if (pst.executeUpdate() < 1) {
				throw new OptimisticLockingException(alias, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * get global default alias
	 * @param num default number (1,2, or 3)
	 * @return alias
	 */
	public String getGlobalDefaultCertAlias(int num) {
		// Chooses between the table lookup and the license-based Connect lookup.
		if (!this.isConnectVersion) {
			return getGlobalDefaultCertAliasForEnterpriseVersion(num);
		}
		return getGlobalDefaultCertAliasForConnectVersion(num);
	}

	private String getGlobalDefaultCertAliasForEnterpriseVersion(int num) {
		// Returns the first certificate with the chosen DFLT column at 1, or null when none has
		// it.
		String query = "select ALIAS from AS2CERT where DFLT" + num + " = 1";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		} catch (SQLException | IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	private String getGlobalDefaultCertAliasForConnectVersion(int num) {
		// Only default 1 exists here. It is the license's own alias, or "_eas2_" when no license
		// manager is available. Every other number yields null.
		if (num == 1) {
			LicenseManager licenseManager = eas2s.getLicenseManager();
			if (licenseManager != null) {
				return licenseManager.getLicCertMyAlias();
			}
			return "_eas2_";
		}
		return null;
	}

	/**
	 * get keystore for alias
	 * 
	 * @param alias
	 * @return
	 */
	public byte[] getAs2KeyStore4Alias(final String alias) {
		// Returns the raw key store bytes of the first matching alias, or null when the alias is
		// absent.
		final String query = String.format("select KEYSTORE from AS2CERT where ALIAS = %s", makeSqlString(alias));
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if (rs.next()) {
					return rs.getBytes(1);
				}
				return null;
			}
		} catch (IOException | SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	// returns the stored keystore as hex string
	@SuppressWarnings("WeakerAccess")
	String getAs2KeyStoreAsHex(final Long id) {
		// RAWTOHEX turns the binary column into hex text inside the database. The id is compared
		// as a quoted literal; getPgpKeyRingStoreAsHex does the same for PGPKEYRING.
		final String query = String.format("select  RAWTOHEX(KEYSTORE) KEYSTORE from AS2CERT where id = '%s'",id);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if(rs.next()){
					return rs.getString(1);
				}
				return null;
			}
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	// returns the stored key ring as hex string
	@SuppressWarnings("WeakerAccess")
	String getPgpKeyRingStoreAsHex(final Long id) {
		final String query = String.format("select  RAWTOHEX(KEYRING) KEYRING from PGPKEYRING where id = '%s'",id);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if(rs.next()){
					return rs.getString(1);
				}
				return null;
			}
		} catch (IOException|SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	/**
	 * get all Client keystore for alias
	 *
	 * @return
	 */
	public final Collection<byte[]> getAs2KeyStores(final String... aliases) {
		// Without aliases, every key store is returned. Otherwise null and blank aliases are
		// dropped and the rest are quoted and joined with commas. For example, ("a", null, " ",
		// "b") yields where ALIAS in ( 'a','b' ).
		String query = "select KEYSTORE from AS2CERT ";
		if(aliases.length > 0){
			query += String.format(" where ALIAS in ( %s ) ", Arrays.asList(aliases).stream()
					.filter(alias -> alias != null)
					.filter(alias -> alias.trim().length()>0)
					.reduce("",
							(y, x)-> y.length()>0
									? y + String.format(",%s", makeSqlString(x))
									: y+ String.format("%s", makeSqlString(x))
							));
		}
		Collection<byte[]> results = new ArrayList<>();
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					results.add(rs.getBytes(1));
				}
			}
		} catch (IOException | SQLException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return results;
	}

	/**
	 * Delete certificate with alias
	 * 
	 * @param alias
	 * @throws SQLException
	 */
	public void delAs2Cert(String alias, long version) throws SQLException {
		String cmd = "delete from AS2CERT where ALIAS = ? and VERSION <=?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, alias);
			pst.setLong(2, version);
			if (pst.executeUpdate() < 1) {
				throw new OptimisticLockingException(alias, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public void delAllCerts() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from AS2CERT";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * update o-email and description of certificate with alias
	 * 
	 * @param alias
	 * @param mail
	 * @param comment
	 * @throws SQLException
	 */
	public void updAs2Cert(final String alias, final String mail, final String comment, final long version) throws SQLException {
		// Changes only the override mail and the description; the key store and default flags stay
		// as stored.
		String cmd = "update AS2CERT set EMAILOCERT = ?, DESCR = ?, VERSION = ? where ALIAS = ? and VERSION <= ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, mail);
			pst.setString(2, comment);
			pst.setLong(3, version+1);
			pst.setString(4, alias);
			pst.setLong(5, version);
			if (pst.executeUpdate() < 1) {
				throw new OptimisticLockingException(alias, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * get overwrite o-email address of certificate
	 * 
	 * @param alias
	 * @return
	 * @throws SQLException
	 */
	public String getAs2CertOMail(String alias) throws SQLException {
		// Returns null when the alias is unknown.
		String query = "select EMAILOCERT from AS2CERT where ALIAS = " + makeSqlString(alias);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * The id must be present. If a row exists, the new key ring is copied into the stored object
	 * and saved with the stored version, so the version check runs against what the database
	 * holds. Otherwise a new row starts at version 1.
	 */
	public final void savePgpKeyRingCollectionStore(final PgpKeyRingCollectionStore keyRingStore) {
		keyRingStore.getId().orElseThrow(()-> new IllegalArgumentException("Id is mandatory for PgpKeyRingCollectionStore."));
		Optional<PgpKeyRingCollectionStore> existing= this.findPgpKeyRingCollectionStoreById(keyRingStore.getId().get());
		if(!existing.isPresent()){
			this.addPgpKeyRingCollectionStore(keyRingStore);
		}else{
			existing.get().setKeyRing(keyRingStore.getKeyRing());
			this.updatePgpKeyRingCollectionStore(existing.get());
		}
	}

	public final Optional<PgpKeyRingCollectionStore> findPgpKeyRingCollectionStoreById(final Long id) {

		// The id is compared as quoted text. ID and VERSION are set by reflection because the
		// store object is created from the key ring bytes alone.
		final String cmd = String.format("select ID, KEYRING,VERSION FROM  PGPKEYRING  where ID = '%s'",id);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(cmd)) {
				if (rs.next()) {
					PgpKeyRingCollectionStore pgpKeyRingStore = new PgpKeyRingCollectionStore(rs.getBytes(2));
					ReflectionUtil.setRequiredFieldValue(pgpKeyRingStore, Identifier.ID_FIELD_FILTER, rs.getLong(1));
					ReflectionUtil.setRequiredFieldValue(pgpKeyRingStore, VersionAware.VERSION_FIELD_FILTER, rs.getLong(3));
					return Optional.of(pgpKeyRingStore);
				}
			}
		} catch (IOException|SQLException ex) {
			Eas2Thread.doPanicShutdown(ex);
		}
		return Optional.empty();
	}

	private void addPgpKeyRingCollectionStore(final PgpKeyRingCollectionStore pgpKeyRingStore) {
		final String cmd = "insert into PGPKEYRING (ID, KEYRING,VERSION) values (?, ?,?)";

		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setLong(i++, pgpKeyRingStore.getId().get());
			pst.setByteArray(i++, pgpKeyRingStore.getKeyRing());
			pst.setLong(i++,1); //on insert version starts at 1
			pst.executeUpdate();
		}catch(IOException|SQLException ex){
			Eas2Thread.doPanicShutdown(ex);
		}
	}

	private void updatePgpKeyRingCollectionStore(final PgpKeyRingCollectionStore pgpKeyRingStore) {
		final String cmd = "update  PGPKEYRING set KEYRING = ?,  VERSION = ? where ID=? and VERSION <= ?  ";

		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setByteArray(i++, pgpKeyRingStore.getKeyRing());
			// The pairing of version plus one with VERSION <= version is the same optimistic
			// pattern used for partners.
			pst.setLong(i++,pgpKeyRingStore.getVersion()+1);
			pst.setLong(i++,pgpKeyRingStore.getId().get());
			pst.setLong(i++,pgpKeyRingStore.getVersion());
			if(pst.executeUpdate() < 1){
				throw new OptimisticLockingException(pgpKeyRingStore.getId(),pgpKeyRingStore.getVersion());
			}
		}catch(IOException|SQLException ex){
			Eas2Thread.doPanicShutdown(ex);
		}
	}

	public void delAllPgpKeyRingStores() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from pgpkeyring";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * There is no order by, so rows come back in the database's order.
	 */
	public class PgpKeyRingIterator extends IteratorBase{
		public PgpKeyRingIterator(String sqlwhere) throws SQLException {
			String countQuery = "select count(ID) from PGPKEYRING where " + sqlwhere;
			String selectQuery = "select * from PGPKEYRING where " + sqlwhere;
			select(countQuery, selectQuery);
		}

		public PgpKeyRingCollectionStore next() {
			try {
				if (count >= size || !rs.next()){
					return null;
				}
				count++;
				PgpKeyRingCollectionStore result = new PgpKeyRingCollectionStore(rs.getLong("ID"));
				result.setKeyRing(rs.getBytes("KEYRING"));
				ReflectionUtil.setRequiredFieldValue(result, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
				return result;
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return null;
		}
	}

	/**
	 * get all Partners that use a certain alias
	 * 
	 * @param alias
	 * @return Array of pids
	 */
	public String[] getPartnersForAs2Cert(String alias) throws SQLException {
		// A partner qualifies when its MYSSLKEY is the alias or one of its certificates carries
		// it. Each entry is the PID, followed by a tab and the customer number when one is set,
		// such as "P1\tC42".
		ArrayList<String> res = new ArrayList<>();
		String sqlAlias = makeSqlString(alias);
		String query = "select PID,CUST_NO from PARTNER where (ID in (select id from PARTNER where MYSSLKEY="+sqlAlias+")" +
				 " or PID in (select PARTNERID from PARTNER_CERT where KEYALIAS="+sqlAlias+")" +") order by PID";
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					String p = rs.getString(1);
					String custno = rs.getString(2);
					if (custno != null) {
						p += "\t" + custno;
					}
					res.add(p);
				}
				return res.toArray(new String[0]);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * get all Partners that use a certain mail server
	 * 
	 * @param sid
	 * @return Array of pids
	 */
	public String[] getPartnersForMailSrv(String sid) {
		// Only partners with SMTP not 0 are listed. The reserved sid "_DEFAULT_" selects those
		// with no MAILSRV set.
		ArrayList<String> res = new ArrayList<>();
		String query = "select PID from PARTNER where not SMTP = 0 and MAILSRV = " + makeSqlString(sid);
		if (sid.equals("_DEFAULT_")) {
			query = "select PID from PARTNER where not SMTP = 0 and MAILSRV is null";
		}
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					String p = rs.getString(1);
					res.add(p);
				}
			}
		} catch (SQLException|IOException e) {
			Eas2Thread.doPanicShutdown(e);
		}
		return res.toArray(new String[0]);
	}

	/**
	 * update alarmed
	 * 
	 * @param alias
	 * @param num
	 *            1, 2 or 3
	 */
	public void updAs2CertAlarmed(String alias, int num) throws SQLException {
		// num selects the column by concatenation: 1, 2 or 3 gives ALARMED1, ALARMED2 or ALARMED3.
		String cmd = "update AS2CERT set ALARMED" + num + " = 1 where ALIAS = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			pst.setString(1, alias);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * reset alarmed
	 * 
	 * @param alias
	 */
	public void resetAs2CertAlarmed(String alias) throws SQLException {
		// Clears all three alarm flags at once.
		String cmd = "update AS2CERT set ALARMED1 = ?, ALARMED2 = ?, ALARMED3 = ? where ALIAS = ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setInt(i++, 0);
			pst.setInt(i++, 0);
			pst.setInt(i++, 0);
			pst.setString(i++, alias);
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * get alarmed field
	 * 
	 * @param alias
	 * @param num
	 *            1, 2, or 3
	 * @return
	 */
	public int getAs2CertAlarmed(String alias, int num) throws SQLException {
		String query = "select ALARMED" + num + " from AS2CERT where ALIAS = " + makeSqlString(alias);
		try (ManagedReadStatement st = conn.createReadStatement()) {
			try (ResultSet rs = st.executeQuery(query)) {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public As2CertIterator selectCerts(String sqlwhere) throws SQLException {
		return new As2CertIterator(sqlwhere);
	}

	public As2CertIterator selectCerts(String where ,String orderBy,String limit) throws SQLException {
		return new As2CertIterator(where,orderBy,limit);
	}

	public class As2CertIterator extends IteratorBase {
		/**
		 * In the Connect version, both the count and the select are limited to the two license
		 * aliases, or to 'UNDEFINED' when no license manager exists.
		 */
		public As2CertIterator(String sqlwhere) throws SQLException {
			String connectAliases = getConnectAliases();
			String countQuery = "select count(ID) from AS2CERT where " + sqlwhere;
			if (isConnectVersion) {
				countQuery = countQuery + " and ALIAS in " + connectAliases;
			}
			String selectQuery = "select * from AS2CERT where " + sqlwhere;
			if (isConnectVersion) {
				selectQuery = selectQuery + " and ALIAS in " + connectAliases;
			}
			selectQuery = selectQuery + " order by ALIAS";
			select(countQuery, selectQuery);
		}

		/**
		 * orderBy and limit are appended as given, with no separator, so they must start with a
		 * space and their keyword, for example " order by NAME" or " limit 10". A null orderBy
		 * sorts by UPPER(ALIAS).
		 */
		@SuppressWarnings("WeakerAccess")
		public As2CertIterator(@Nonnull final String where, @Nullable final String orderBy, @Nullable final String limit) throws SQLException {
			String connectAliases = getConnectAliases();
			String countQuery = "select count(ID) from AS2CERT where " + where;
			if (isConnectVersion) {
				countQuery = countQuery + " and ALIAS in " + connectAliases;
			}
			String selectQuery = "select * from AS2CERT where " + where;
			if (isConnectVersion) {
				selectQuery = selectQuery + " and ALIAS in " + connectAliases;
			}
			if(orderBy == null){
				selectQuery = selectQuery +" order by UPPER(ALIAS)";
			}else{
				selectQuery = selectQuery + orderBy;
			}
			selectQuery = selectQuery + (limit == null ?"":limit);
			select(countQuery, selectQuery);
		}
		
		private String getConnectAliases() {
			if (isConnectVersion) {
				LicenseManager licenseManager = eas2s.getLicenseManager();
				if (licenseManager != null) {
					return String.format("('%s', '%s')", licenseManager.getLicCertMyAlias(), licenseManager.getLicCertCcAlias());
				}
			}
			return "('UNDEFINED')";
		}

		public As2Cert next() {
			As2Cert c = null;
			try {
				if (count < size && rs.next()) {
					count++;
					c = new As2Cert();
					ReflectionUtil.setRequiredFieldValue(c, Identifier.ID_FIELD_FILTER, rs.getLong("ID"));
					c.setAlias(rs.getString("ALIAS"));
					c.setName(rs.getString("NAME"));
					c.setPriv(rs.getInt("PRIV"));
					c.setDflt1(rs.getInt("DFLT1"));
					c.setDflt2(rs.getInt("DFLT2"));
					c.setEmailOCert(rs.getString("EMAILOCERT"));
					c.setCommentCert(rs.getString("DESCR"));
					c.setKeyStore(rs.getBytes("KEYSTORE"));
					ReflectionUtil.setRequiredFieldValue(c, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
				}
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return c;
		}
	}

	public As2ServerIterator selectAs2Server(String sqlwhere) throws SQLException {
		return new As2ServerIterator(sqlwhere);
	}

	public class As2ServerIterator extends IteratorBase {
	    public As2ServerIterator(String sqlwhere) throws SQLException {
	        String countQuery = "select count(ID) from AS2SERVER where " + sqlwhere;
	        String selectQuery = "select * from AS2SERVER where " + sqlwhere;
	        selectQuery += " order by IP";
	        select(countQuery, selectQuery);
	    }

	    /**
	     * Unlike copyResultSetToAs2Server, a NULL HEALTHCHECKPORT is not replaced by the port; no
	     * health-check port is set here.
	     */
	    public As2Server next() {
	        try {
	            if (count >= size || !rs.next()) {
	                return null;
	            }
	            count++;
	            As2Server server = new As2Server(rs.getLong("ID"), rs.getString("IP"), rs.getInt("PORT"));
	            server.setName(rs.getString("NAME"));
	            server.setStatus(As2Server.Status.status(rs.getString("STATUS")));
	            server.setLastUpdate(rs.getTimestamp("LASTUPDATE"));
				final Number healtcheckPort = (Number) rs.getObject("HEALTHCHECKPORT");
				if(healtcheckPort != null){
					server.setHealthCheckPort(healtcheckPort.intValue());
				}
	            return server;
	        } catch (SQLException ex) {
	        	ex.printStackTrace();
	            Eas2Thread.doPanicShutdown(ex);
	        }
	        return null;
	    }
	}

	public void delAllAs2Servers() throws SQLException {
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from AS2SERVER";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * A unique violation becomes DuplicateKeyException for the SID. The insert does not set
	 * VERSION.
	 */
	public void addMailSrv(MailSrv s) throws SQLException {
		String cmd = "insert into MAILSRV "
				+ "(SID,TYPE,HOST,PORT,LOGIN,PASSWD,DO_SSL,METHOD,RETRIEVE,DESCR)"
				+ "values (?,?,?,?,?,?,?,?,?,?)";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setString(i++, s.getSid());
			pst.setInt(i++, s.getType());
			pst.setString(i++, s.getHost());
			pst.setInt(i++, s.getPort());
			pst.setString(i++, s.getUser());
			pst.setString(i++, s.getPasswd());
			pst.setInt(i++, s.getSsl());
			pst.setInt(i++, s.getMethod());
			pst.setInt(i++, s.getRetrieve());
			pst.setString(i++, s.getDescr());
			pst.executeUpdate();
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLIntegrityConstraintViolationException ie) {
			throwDuplikateKeyExceptionIfNeeded(s.getSid(), ie);
		}
	}

	public void updMailSrv(MailSrv s) throws SQLException {
		// Matches by SID with the version check and overwrites every column, including the
		// password.
		String cmd = "update MAILSRV set "
				+ "TYPE = ?, HOST = ?, PORT = ?, LOGIN = ?, PASSWD = ?, DO_SSL = ?, METHOD = ?, RETRIEVE = ?, DESCR = ?, VERSION = ? "
				+ "where SID = ? and VERSION <= ?";
		try (ManagedPreparedStatement pst = conn.createPreparedStatement(cmd)) {
			int i = 1;
			pst.setInt(i++, s.getType());
			pst.setString(i++, s.getHost());
			pst.setInt(i++, s.getPort());
			pst.setString(i++, s.getUser());
			pst.setString(i++, s.getPasswd());
			pst.setInt(i++, s.getSsl());
			pst.setInt(i++, s.getMethod());
			pst.setInt(i++, s.getRetrieve());
			pst.setString(i++, s.getDescr());
			pst.setLong(i++, s.getVersion()+1);
			pst.setString(i++, s.getSid());
			pst.setLong(i++, s.getVersion());
			//noinspection Duplicates
			if(pst.executeUpdate() < 1){
				throw new OptimisticLockingException(s.getSid(), s.getVersion());
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public void delMailSrv(String sid, long version) throws SQLException{
		// Deletes by SID under the version check; no matching row raises
		// OptimisticLockingException.
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from MAILSRV where SID = " + makeSqlString(sid) + " and version <= "+version;
			if(st.executeUpdate(cmd) < 1){
				throw new OptimisticLockingException(sid, version);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public void delAllMailServers() throws SQLException{
		try (ManagedWriteStatement st = conn.createWriteStatement()) {
			String cmd = "delete from MAILSRV";
			st.executeUpdate(cmd);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public MailSrv getMailSrv(String sid) throws SQLException, IOException {
		// Returns the first server with this SID, or null. try-with-resources closes the iterator
		// on the way out.
		String where = "SID = " + makeSqlString(sid);
		try (MailSrvIterator msi = selectMailSrvs(where)) {
			return msi.next();
		}
	}

	public MailSrvIterator selectMailSrvs(String where) throws SQLException {
		return new MailSrvIterator(where);
	}

	public class MailSrvIterator extends IteratorBase {
		public MailSrvIterator(String sqlwhere) throws SQLException {
			String countQuery = "select count(ID) from MAILSRV where " + sqlwhere;
			String selectQuery = "select * from MAILSRV where " + sqlwhere;
			select(countQuery, selectQuery);
		}

		public MailSrv next() {
			MailSrv s = null;
			try {
				if (count < size && rs.next()) {
					//noinspection Duplicates
					count++;
					s = new MailSrv();
					ReflectionUtil.setRequiredFieldValue(s, Identifier.ID_FIELD_FILTER, rs.getLong("ID"));
					s.setSid(rs.getString("SID"));
					s.setType(rs.getInt("TYPE"));
					s.setHost(rs.getString("HOST"));
					s.setPort(rs.getInt("PORT"));
					s.setUser(rs.getString("LOGIN"));
					s.setPasswd(rs.getString("PASSWD"));
					s.setSsl(rs.getInt("DO_SSL"));
					s.setMethod(rs.getInt("METHOD"));
					s.setRetrieve(rs.getInt("RETRIEVE"));
					s.setDescr(rs.getString("DESCR"));
					ReflectionUtil.setRequiredFieldValue(s, VersionAware.VERSION_FIELD_FILTER, rs.getLong("VERSION"));
				}
			} catch (SQLException e) {
				Eas2Thread.doPanicShutdown(e);
			}
			return s;
		}
	}

	/**
	 * The lifecycle shared by all iterators. select stores the count in size, closes that result
	 * and opens the real select on the same statement. Subclasses compare count with size in next,
	 * so they never return more rows than were counted. close releases the statement.
	 */
	public abstract static class IteratorBase implements Closeable {
		protected int size = 0;
		protected int count = 0;
		protected ResultSet rs = null;
		private ManagedReadStatement st = null;

		/**
		 * An empty count result is treated as a failure and thrown as SQLException.
		 */
		void select(String countQuery, String selectQuery) throws SQLException {
			st = conn.createReadStatement();
			rs = st.executeQuery(countQuery);
			if (rs.next()) {
				size = rs.getInt(1);
				rs.close();
				rs = st.executeQuery(selectQuery);
			} else {
				throw new SQLException("select count failed");
			}
		}

		public int getSize() {
			return size;
		}
		
		abstract public Object next();

		private boolean closed = false;

        @Override
		public void close() throws IOException {
			try {
				if(closed){
					return;
				}
				closed = true;
				rs.close();
				st.close();
			} catch (IOException | SQLException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Produces a quoted SQL literal, or the bare keyword null for a null input. Quotes are
	 * doubled, so O'Brien becomes 'O''Brien'. On MySQL a\b becomes 'a\\b'.
	 */
	static String makeSqlString(String s) {
		if (s == null) {
			return "null";
		}
		// MySQL/MariaDB also read a backslash as an escape, which would end the literal early
		if (ConnectionManager.isMySQL()) {
			s = s.replace("\\", "\\\\");
		}
		s = s.replaceAll("'", "''");
		return "'" + s + "'";
	}

	/**
	 * Numbers and booleans are quoted like text: 7 becomes '7' and true becomes '1'.
	 */
	static String makeSqlString(int i) {
		return makeSqlString(Integer.toString(i));
	}

	static String makeSqlString(long l) {
		return makeSqlString(Long.toString(l));
	}

	static String makeSqlString(boolean b) {
		return makeSqlString(b ? "1" : "0");
	}

	/**
	 * A null Timestamp becomes null; any other value has its toString text quoted.
	 */
	static String makeSqlString(Timestamp t) {
		if (t == null) {
			return "null";
		}
		return makeSqlString(t.toString());
	}

	/**
	 * Quotes the Timestamp's text without escaping. Every caller in this class passes a value
	 * taken from the clock.
	 */
	private static String makeDatabaseTimestamp(Timestamp ts) {
		return "'"+ts+"'";
	}

	// ======= HELPER =======
	public static String escape(String value){
		// Prepares text for a LIKE pattern without adding the outer quotes: backslashes are
		// doubled, quotes doubled, and % is escaped with a backslash. For example, 50%'s becomes
		// 50\%''s. A null value becomes the empty string.
		if (value == null) {
			return "";
		}
		
		String escapedValue = value.replace("\\", "\\\\");
		escapedValue = escapedValue.replace("'", "''");
		escapedValue = escapedValue.replace("%", "\\%");

		return escapedValue;
	}

}
