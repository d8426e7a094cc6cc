/*
 * Checks how the interface path builder chooses roots from a partner's interface usage and lays
 * out data, temp, hisid and orphan paths. It also checks the disposition text of outgoing MDNs and
 * the sanitize mapping. Each test installs an in-memory settings store through roots, and
 * resetSettings restores the normal store afterwards, so later tests never see these roots.
 */
package de.ei.eas2.common.fileio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.Partner;

/** The rules of the interface path builder and of the async MDN disposition. */
class FileIOTest {

	@AfterEach
	void resetSettings() {
		PropertyReader.resetPropertyStore();
	}

	private static void roots(String secondary) {
		PropertyReader.setAlternatePropertyStore(new PropertyStore("interface.root.primary=/r1\ninterface.root.primary.name=one\n"
				+ "interface.root.secondary=" + secondary + "\ninterface.root.secondary.name=two\n"));
	}

	/**
	 * Only the two file interface flags vary here; the four REST flags are held at 0.
	 */
	private static Partner partner(int primaryUsed, int secondaryUsed) {
		final Partner p = new Partner();
		p.setPid("P1");
		p.setInterfaceUsage(new InterfaceUsage() {
			public int getPrimaryInterfaceUsed() { return primaryUsed; }
			public int getSecondaryInterfaceUsed() { return secondaryUsed; }
			public int getPrimaryRestInterfaceUsed() { return 0; }
			public int getSecondaryRestInterfaceUsed() { return 0; }
			public int getTertiaryRestInterfaceUsed() { return 0; }
			public int getQuaternaryRestInterfaceUsed() { return 0; }
		});
		return p;
	}

	/**
	 * The pid a/b becomes the directory a_b in the expected paths. The builder's result is copied
	 * into a list so that the tests can index it.
	 */
	private static List<FileIO.FilePathSpecification> build(Partner p) {
		return new ArrayList<>(new FileIO.FilePathSpecificationBuilder().withPartner(p).withPid("a/b").withInDataDir("in")
				.withFileName("X").build());
	}

	@Test
	void withoutSecondaryRootEverythingGoesToPrimary() {
		roots("@UNSET@");
		final List<FileIO.FilePathSpecification> specs = build(partner(0, 1));
		assertEquals(1, specs.size());
		assertEquals("one", specs.get(0).getInterfaceName());
		// This partner uses only the secondary interface, yet with no secondary root its file
		// still lands under /r1 as a_b/in/X, with the temp dir /r1/temp.
		assertEquals(Paths.get("/r1/a_b/in/X"), specs.get(0).getDataFile());
		assertEquals(Paths.get("/r1/temp"), specs.get(0).getTempDir());

		// Without a partner but with a hisid, the data dir gains a hisid level: P and H give
		// /r1/P/H/in. Orphan files go to /r1/orphan.
		final FileIO.FilePathSpecification withHisid = new FileIO.FilePathSpecificationBuilder().withPid("P").withHisid("H")
				.withInDataDir("in").withFileName("X").build().iterator().next();
		assertEquals(Paths.get("/r1/P/H/in"), withHisid.getDataDir());
		assertEquals(Paths.get("/r1/orphan/O"), new FileIO.FilePathSpecificationBuilder().withOrphanFileName("O").buildOrphan().getDataFile());
	}

	@Test
	void withSecondaryRootThePartnerUsageDecides() {
		roots("/r2");
		// Usage (1,1) gives one spec per root, (0,1) gives only the /r2 one and (0,0) gives none.
		// A null partner falls back to the primary interface, named one.
		assertEquals(2, build(partner(1, 1)).size());
		assertEquals(Paths.get("/r2/a_b/in/X"), build(partner(0, 1)).get(0).getDataFile());
		assertTrue(build(partner(0, 0)).isEmpty());
		assertEquals("one", build(null).get(0).getInterfaceName());
	}

	@Test
	void mdnDispositionFollowsTheError() {
		// The cases are taken in order. A false first argument gives plain processed whatever
		// follows. Otherwise a true second gives the duplicate-document warning, a true third
		// gives authentication-failed, a true fourth gives integrity-check-failed, and all false
		// gives unexpected-processing-error.
		assertEquals("processed", OutgoingMdnCreator.dispositionType(false, true, true, true));
		assertEquals("processed/warning: duplicate-document", OutgoingMdnCreator.dispositionType(true, true, true, false));
		assertEquals("processed/error: authentication-failed", OutgoingMdnCreator.dispositionType(true, false, true, true));
		assertEquals("processed/error: integrity-check-failed", OutgoingMdnCreator.dispositionType(true, false, false, true));
		assertEquals("processed/error: unexpected-processing-error", OutgoingMdnCreator.dispositionType(true, false, false, false));
		// sanitize maps both / and : to _, so a/b:c becomes a_b_c.
		assertEquals("a_b_c", FileIO.sanitize("a/b:c"));
	}
}
