/*
 * Declares the storage operations for partner-to-certificate assignments: save, lookup by ID or
 * partner, listing, deletes, renaming a partner ID and building an SQL statement for one
 * assignment. Lists are returned as the JDBC implementation's iterator type.
 */
package de.ei.eas2.db;

import java.sql.SQLException;
import java.util.Optional;

/**
 * Storage of the partner-to-certificate assignments (table PARTNER_CERT).
 */
public interface PartnerCertRepository {

	PartnerCert save(PartnerCert entity) throws SQLException;

	Optional<PartnerCert> findById(Long identifier) throws SQLException;

	PartnerCertRepositoryJDBCImpl.PartnerCertIterator findByPartnerId(String identifier) throws SQLException;

	PartnerCertRepositoryJDBCImpl.PartnerCertIterator findAll() throws SQLException;

	void delete(PartnerCert entity) throws SQLException;

	void deleteByPartnerId(String partnerId) throws SQLException;

	boolean existsById(Long identifier);

	void updatePartnerId(String oldPartnerId, String newPartnerId) throws SQLException;

	String getSqlStatement(PartnerCert partnerCert);
}
