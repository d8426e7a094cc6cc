/*
 * Stores PartnerCert rows through JDBC. save inserts entities that have no id and updates those
 * that have one. Both paths read the row back through findById, so the caller receives the id and
 * version held by the database. Updates and single-row deletes use optimistic locking on the
 * version column; when no row is affected, existsById decides between a lock conflict and a
 * missing row. Multi-row reads go through PartnerCertIterator, whose rows are mapped by
 * getPartnerCert; global and primary therefore stay false on loaded objects.
 */
package de.ei.eas2.db;

import static de.ei.eas2.db.PartnerCert.ID_COLUMN;
import static de.ei.eas2.db.PartnerCert.KEYALIAS_COLUMN;
import static de.ei.eas2.db.PartnerCert.PARTNERID_COLUMN;
import static de.ei.eas2.db.PartnerCert.PARTNER_CERT_TABLE;
import static de.ei.eas2.db.PartnerCert.PRIVATEKEY_COLUMN;
import static de.ei.eas2.db.PartnerCert.TOUSEFROM_COLUMN;
import static de.ei.eas2.db.PartnerCert.VERSION_COLUMN;

import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Repository;

@Repository
public class PartnerCertRepositoryJDBCImpl implements PartnerCertRepository {
    /**
     * Shared prefix for add, which appends parameter markers, and for getSqlStatement, which
     * appends literal values; an insert writes neither id nor version.
     */
    private static final String INSERT_STATEMENT =
            String.format("insert into %s (%s, %s, %s, %s) values (",
                    PARTNER_CERT_TABLE, PARTNERID_COLUMN, KEYALIAS_COLUMN, TOUSEFROM_COLUMN, PRIVATEKEY_COLUMN);

    private ConnectionManager connectionManager;

    /**
     * A failure to create the ConnectionManager is passed to Eas2Thread.doPanicShutdown instead of
     * being thrown.
     */
    public PartnerCertRepositoryJDBCImpl() {
        try {
            this.connectionManager = new ConnectionManager();
        } catch (SQLException e) {
            Eas2Thread.doPanicShutdown(e);
        }
    }

    @Override
    public PartnerCert save(@Nonnull PartnerCert entity) throws SQLException {
        // A null id means the entity was never stored, so it is inserted; otherwise it is updated
        // against its version.
        if (entity.getId() == null) {
            return add(entity);
        } else {
            return update(entity);
        }
    }

    private PartnerCert add(PartnerCert partnerCert) throws SQLException {
        String query = INSERT_STATEMENT + "?,?,?,?)";
        try (final var statement = connectionManager.createPreparedStatement(query)) {
            int i = 1;
            statement.setString(i++, partnerCert.getPartnerId());
            statement.setString(i++, partnerCert.getKeyAlias());
            statement.setTimestamp(i++, partnerCert.getToUseFrom());
            // The private-key flag is stored as 1 or 0.
            statement.setInt(i++, partnerCert.isPrivateKey() ? 1 : 0);
            // A null generated id is reported as an SQLException. The new row is then read back so
            // the result carries the database id and version; if that read finds nothing, the
            // NoSuchElementException is wrapped below.
            final var id = statement.executeInsertForGeneratedId();
            if (id == null) {
                throw new SQLException("Insert PartnerCert failed (no id generated).");
            }
            return findById(id).orElseThrow();
        } catch (IOException | NoSuchElementException e) {
            throw new SQLException(e);
        }
    }

    private PartnerCert update(PartnerCert partnerCert) throws SQLException {
        // Sets version to the entity's version plus one, but only where the stored version is not
        // greater than the entity's. Example: entity version 3 against stored version 3 updates
        // the row and stores 4; if another writer already moved the row to 4, no row matches.
        final var query = String.format("""
                update %s set %s = ?, %s = ?, %s = ?, %s = ?, %s = ? where %s = ? and %s <= ?""",
                PARTNER_CERT_TABLE, PARTNERID_COLUMN, KEYALIAS_COLUMN, TOUSEFROM_COLUMN, PRIVATEKEY_COLUMN,
                VERSION_COLUMN, ID_COLUMN, VERSION_COLUMN);
        try (final var statement = connectionManager.createPreparedStatement(query)) {
            int i = 1;
            statement.setString(i++, partnerCert.getPartnerId());
            statement.setString(i++, partnerCert.getKeyAlias());
            statement.setTimestamp(i++, partnerCert.getToUseFrom());
            statement.setInt(i++, partnerCert.isPrivateKey() ? 1 : 0);
            statement.setLong(i++, partnerCert.getVersion() + 1);
            statement.setLong(i++, partnerCert.getId());
            statement.setLong(i++, partnerCert.getVersion());
            // Zero affected rows means either a newer stored version, reported as
            // OptimisticLockingException, or no row with that id, reported as SQLException.
            if (statement.executeUpdate() == 0) {
                if (existsById(partnerCert.getId())) {
                    throw new OptimisticLockingException(partnerCert.getId(), partnerCert.getVersion());
                } else {
                    throw new SQLException(String.format("PartnerCert record with id '%d' does not exist. Update not possible.", partnerCert.getId()));
                }
            }
            // The returned copy holds the incremented version; the passed entity keeps the old
            // one.
            return findById(partnerCert.getId()).orElseThrow();
        } catch (IOException | NoSuchElementException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Optional<PartnerCert> findById(@Nonnull Long identifier) throws SQLException {
        try (var statement = connectionManager.createReadStatement()) {
            // Only the first matching row is mapped; no row gives Optional.empty().
            final var query = String.format("select * from %s where %s = '%d'", PARTNER_CERT_TABLE, ID_COLUMN, identifier);
            try (final var rs = statement.executeQuery(query)) {
                if (rs.next()) {
                    final var partnerCert = getPartnerCert(rs);
                    return Optional.of(partnerCert);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return Optional.empty();
    }

    /**
     * Maps the current row into a PartnerCert. id, partnerId, keyAlias, toUseFrom, privateKey and
     * version are read; global and primary keep their default of false. Version is written through
     * ReflectionUtil with VersionAware.VERSION_FIELD_FILTER.
     */
    private static PartnerCert getPartnerCert(ResultSet rs) throws SQLException {
        final var partnerCert = new PartnerCert();
        partnerCert.setId(rs.getLong(ID_COLUMN));
        partnerCert.setPartnerId(rs.getString(PARTNERID_COLUMN));
        partnerCert.setKeyAlias(rs.getString(KEYALIAS_COLUMN));
        partnerCert.setToUseFrom(rs.getTimestamp(TOUSEFROM_COLUMN));
        partnerCert.setPrivateKey(rs.getBoolean(PRIVATEKEY_COLUMN));
        ReflectionUtil.setRequiredFieldValue(partnerCert, VersionAware.VERSION_FIELD_FILTER, rs.getLong(VERSION_COLUMN));
        return partnerCert;
    }

    @Override
    public PartnerCertIterator findByPartnerId(@Nonnull String identifier) throws SQLException {
        // The partner id is turned into an SQL literal by Database.makeSqlString and embedded in
        // the where clause.
        return new PartnerCertIterator(String.format("%s = %s", PARTNERID_COLUMN, Database.makeSqlString(identifier)));
    }

    @Override
    public PartnerCertIterator findAll() throws SQLException {
        // "1 = 1" matches every row, so the iterator's count and select queries need no special
        // form.
        return new PartnerCertIterator("1 = 1");
    }

    @Override
    public void delete(@Nonnull final PartnerCert entity) throws SQLException {
        try (final var statement = connectionManager.createWriteStatement()) {
            // Deletes only if the stored version is not greater than the entity's; as in update,
            // zero affected rows means either a lock conflict or a missing record.
            final var query = String.format("delete from %s where %s = '%d' and %s <= '%d'",
                    PARTNER_CERT_TABLE, ID_COLUMN, entity.getId(), VERSION_COLUMN, entity.getVersion());
            if (statement.executeUpdate(query) < 1) {
                if (existsById(entity.getId())) {
                    throw new OptimisticLockingException(entity.getId(), entity.getVersion());
                } else {
                    throw new SQLException("Cannot delete a nonexistent record.");
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void deleteByPartnerId(@Nonnull final String partnerId) throws SQLException {
        // Removes every row of the partner without a version check; no matching rows is not an
        // error.
        final var query = String.format("delete from %s where %s = ?",
                PARTNER_CERT_TABLE, PARTNERID_COLUMN);
        try (final var statement = connectionManager.createPreparedStatement(query)) {
            statement.setString(1, partnerId);
            statement.executeUpdate();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public boolean existsById(@Nonnull Long identifier) {
        // Any IOException or SQLException yields false, so a database failure looks like a missing
        // row to update and delete.
        try (final var statement = connectionManager.createReadStatement()) {
            final var query = String.format("select %s from %s where %s = '%d'", ID_COLUMN, PARTNER_CERT_TABLE, ID_COLUMN, identifier);
            try (final var rs = statement.executeQuery(query)) {
                // Only one record could exist.
                if (rs.next()) {
                    return true;
                }
            }
        } catch (IOException | SQLException e) {
            return false;
        }
        return false;
    }

    @Override
    public void updatePartnerId(String oldPartnerId, String newPartnerId) throws SQLException {
        // Renames the partner id on every matching row without changing the version column.
        final var query = String.format("update %s set %s = ? where %s = ?",
                PARTNER_CERT_TABLE, PARTNERID_COLUMN, PARTNERID_COLUMN);
        try (final var statement = connectionManager.createPreparedStatement(query)) {
            int i = 1;
            statement.setString(i++, newPartnerId);
            statement.setString(i++, oldPartnerId);
            statement.executeUpdate();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public String getSqlStatement(PartnerCert partnerCert) {
        // Builds a standalone insert with literal values: the shared prefix, then four
        // makeSqlString results separated by commas, closed by ")".
        String sql = INSERT_STATEMENT;
        sql += Database.makeSqlString(partnerCert.getPartnerId()) + ",";
        sql += Database.makeSqlString(partnerCert.getKeyAlias()) + ",";
        sql += Database.makeSqlString(partnerCert.getToUseFrom()) + ",";
        sql += Database.makeSqlString(partnerCert.isPrivateKey()) + ")";
        return sql;
    }

    /**
     * Inner iterator over rows chosen by a raw where clause; count, size and rs come from
     * Database.IteratorBase and are set up by select.
     */
    public class PartnerCertIterator extends Database.IteratorBase {

        public PartnerCertIterator(final String whereClause) throws SQLException {
            String countStatement = String.format("select count(%s) from %s where %s", ID_COLUMN, PARTNER_CERT_TABLE, whereClause);
            String query = String.format("select * from %s where %s", PARTNER_CERT_TABLE, whereClause);
            // The count query and the row query are built from the same where clause, so size
            // matches the rows selected.
            select(countStatement, query);
        }

        @Override
        public PartnerCert next() {
            try {
                // Returns null once size rows have been delivered or the result set ends, so
                // callers loop until null; an SQLException triggers a panic shutdown and also
                // yields null.
                if ((count >= size) || !rs.next())
                    return null;
                count++;
                return getPartnerCert(rs);
            } catch (SQLException e) {
                Eas2Thread.doPanicShutdown(e);
            }

            return null;
        }
    }
}
