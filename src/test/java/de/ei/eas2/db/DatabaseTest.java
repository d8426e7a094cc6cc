/*
 * Exercises Database against a test database created anew before each test. It covers the partner
 * dump and load round trip, optimistic locking, duplicate keys and deletes, lookup of ids
 * containing a backslash, and when a stored MDN message gets removed. partner and cert build the
 * fixtures that PartnerServiceTest reuses too.
 */
package de.ei.eas2.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.ei.eas2.TestDatabase;

class DatabaseTest {

	private Database db;

	@BeforeEach
	void createDatabase() throws Exception {
		TestDatabase.create();
		db = new Database();
	}

	/** a partner with two certificate assignments */
	static Partner partner(String pid) {
		final Partner p = new Partner();
		p.setPid(pid);
		p.setMyid("me");
		p.setHisid(pid.toLowerCase());
		// PartnerServiceTest searches by the customer number C-pid and the alias pattern
		// alias-a-pid.
		p.setCustNo("C-" + pid);
		p.setDescr("partner " + pid);
		p.setEnabled(3);
		p.setSign(1);
		p.setPartnerCerts(List.of(cert(pid, "alias-a-" + pid, true), cert(pid, "alias-b-" + pid, false)));
		return p;
	}

	static PartnerCert cert(String pid, String alias, boolean privateKey) {
		final PartnerCert pc = new PartnerCert();
		pc.setPartnerId(pid);
		pc.setKeyAlias(alias);
		pc.setPrivateKey(privateKey);
		// The timestamp includes tenths of a second, which the recursive comparison after dump and
		// load also covers.
		pc.setToUseFrom(Timestamp.valueOf("2024-01-02 03:04:05.6"));
		return pc;
	}

	@Test
	void partnerDumpLoadsBackFieldForField() throws Exception {
		db.addPartner(partner("P1"));
		final Partner stored = db.getPartner("P1");
		// the dump is one line of a config command
		stored.setDescr("two\r\nlines\twith a \\ and \\n");
		assertEquals(1, stored.dumpObject().lines().count());
		final Partner loaded = new Partner();
		loaded.loadObject(stored.dumpObject());
		assertThat(loaded).usingRecursiveComparison().isEqualTo(stored);
		assertEquals(2, loaded.getPartnerCerts().size());
		// A dump of only two fields is refused with LoadObjectException.
		assertThrows(DbObject.LoadObjectException.class, () -> new Partner().loadObject("1\tP1"));
	}

	@Test
	void stalePartnerVersionDuplicatePidAndDelete() throws Exception {
		db.addPartner(partner("P1"));
		final Partner first = db.getPartner("P1");
		// Both copies start at the same version. The first update moves it on, so updating the
		// second copy is refused.
		final Partner second = db.getPartner("P1");
		first.setDescr("changed");
		db.updPartner(first);
		assertEquals("changed", db.getPartner("P1").getDescr());
		second.setDescr("stale");
		assertThrows(OptimisticLockingException.class, () -> db.updPartner(second));

		assertThrows(DuplicateKeyException.class, () -> db.addPartner(partner("P1")));

		final Partner current = db.getPartner("P1");
		// Deleting needs the current version, and it also removes the partner's certificate
		// assignments.
		db.delPartner("P1", current.getVersion());
		assertNull(db.getPartner("P1"));
		assertTrue(db.getPartnerCerts("P1").isEmpty());
	}

	/** a received partner identifier with a backslash, as in a Windows domain name, finds its partner */
	@Test
	void partnerIdWithBackslashIsFound() throws Exception {
		final Partner p = partner("P1");
		p.setHisid("dom\\p1");
		db.addPartner(p);
		// The lookup by myid and hisid must match the backslash as written.
		assertEquals("P1", db.getPartner("me", "dom\\p1", false).getPid());
	}

	/** the MDN message stays while a REST interface of the transaction, here the tertiary one, has not delivered */
	@Test
	void mdnMessageStaysUntilRestInterfaceDelivered() throws Exception {
		final Transaction t = new Transaction();
		t.setDir("R");
		t.setMsgid("m1@partner");
		db.writeTransaction(t);
		// DONE and the tertiary REST flag are set directly in SQL, since only those columns matter
		// here.
		TestDatabase.execute("update TRANSACTION set DONE = 1, TERTIARY_REST_USED = 1 where ID = " + t.getId());
		db.insertMdnMessage(t.getId(), "mdn");
		db.delObsoleteMdnMessages();
		assertEquals("mdn", db.getMdnMessage(t.getId()));
		// Once the tertiary REST delivery shows 2, delObsoleteMdnMessages removes the message;
		// before that it stayed even though the transaction was done.
		TestDatabase.execute("update TRANSACTION set TERTIARY_REST_DELIVERED = 2 where ID = " + t.getId());
		db.delObsoleteMdnMessages();
		assertNull(db.getMdnMessage(t.getId()));
	}
}
