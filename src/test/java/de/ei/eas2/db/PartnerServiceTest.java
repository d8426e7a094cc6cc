/*
 * Runs PartnerService and PartnerCertService on the JDBC repositories over a fresh test database.
 * The database holds partners B, A and C, each with the two certificate assignments from
 * DatabaseTest.partner. The tests check the search filters, sorting and paging of the partner
 * list, and creating, updating and deleting an assignment to a private-key AS2 certificate.
 */
package de.ei.eas2.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestDatabase;
import de.ei.eas2.api.v2.partner.PartnerSearchRequest;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateCreateRequest;
import de.ei.eas2.api.v2.partner.cerficate.PartnerCertificateUpdateRequest;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.api.v2.rest.Sort;

class PartnerServiceTest {

	private PartnerService partners;

	@BeforeEach
	void createDatabase() throws Exception {
		TestDatabase.create();
		partners = new PartnerService(new PartnerJDBCRepositoryImpl());
		// The insert order B, A, C differs from the sorted order, so the id sort below really
		// reorders.
		for (String pid : List.of("B", "A", "C")) {
			partners.createPartner(DatabaseTest.partner(pid));
		}
	}

	private List<String> pids(PartnerSearchRequest search, Pageable page) {
		return partners.getPartners(search, page).stream().map(Partner::getPid).toList();
	}

	@Test
	void searchesSortsAndPages() {
		final PartnerSearchRequest search = new PartnerSearchRequest();
		search.setCustomerNumber("C-A");
		final List<Partner> byCustomer = partners.getPartners(search, new Pageable());
		assertEquals(1, byCustomer.size());
		assertEquals(2, byCustomer.get(0).getPartnerCerts().size());

		final PartnerSearchRequest byAlias = new PartnerSearchRequest();
		// B's alias is stored as alias-a-B but searched in upper case, so the alias filter ignores
		// case.
		byAlias.setCertificateAlias("ALIAS-A-B");
		assertEquals(List.of("B"), pids(byAlias, new Pageable()));

		final PartnerSearchRequest byId = new PartnerSearchRequest();
		byId.setId("C");
		assertEquals(List.of("C"), pids(byId, new Pageable()));
		// An unknown id gives an empty list, not an error.
		byId.setId("X");
		assertTrue(pids(byId, new Pageable()).isEmpty());

		final Pageable page = new Pageable();
		// With size 2 sorted by id descending, page 0 holds C and B, page 1 holds A and page 2 is
		// empty; pages count from 0.
		page.setSort(new Sort("id,desc"));
		page.setSize(2);
		assertEquals(List.of("C", "B"), pids(new PartnerSearchRequest(), page));
		page.setPage(1);
		assertEquals(List.of("A"), pids(new PartnerSearchRequest(), page));
		page.setPage(2);
		assertTrue(pids(new PartnerSearchRequest(), page).isEmpty());
		// A sort on an unknown field raises IllegalArgumentException.
		page.setSort(new Sort("unknown"));
		assertThrows(IllegalArgumentException.class, () -> pids(new PartnerSearchRequest(), page));
	}

	@Test
	void partnerCertificateAssignments() throws Exception {
		final As2Cert cert = new As2Cert();
		cert.setAlias("extra");
		// priv 1 marks the certificate as holding a private key, and the new assignment reports
		// this through isPrivateKey.
		cert.setPriv(1);
		new Database().addAs2Cert(cert);
		final PartnerCertService certs = new PartnerCertService(new PartnerCertRepositoryJDBCImpl(), partners, new As2CertService());

		final PartnerCertificateCreateRequest create = new PartnerCertificateCreateRequest();
		create.setAlias("extra");
		create.setToUseFrom("2024-01-01T00:00:00Z");
		assertTrue(certs.create("A", create).isPrivateKey());
		// A now has its two fixture assignments plus the new one.
		assertEquals(3, certs.getPartnerCerts("A").size());

		final PartnerCertificateUpdateRequest update = new PartnerCertificateUpdateRequest();
		update.setToUseFrom("2025-06-01T00:00:00Z");
		certs.update("A", "extra", update);
		// The use-from time is read back in the same UTC instant form it was given.
		assertEquals("2025-06-01T00:00:00Z", certs.toGetResponse(certs.getPartnerCertRequired("A", "extra")).getToUseFrom());

		certs.delete(certs.getPartnerCertRequired("A", "extra"));
		// After the delete only the two fixture assignments remain.
		assertEquals(2, certs.getPartnerCerts("A").size());
	}
}
