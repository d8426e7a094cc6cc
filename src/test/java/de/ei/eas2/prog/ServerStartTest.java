/*
 * Runs the server's main class eas2s in a separate JVM with this JVM's class path, after setting
 * the stored schema version to a value the server refuses. The working directory holds an
 * EAS2.properties that names only the test database. The test waits up to a minute, then expects
 * exit code 1 and the mismatch message in the combined output log.
 */
package de.ei.eas2.prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.ei.eas2.TestDatabase;

/**
 * Starts the server program in its own process, on the test database.
 */
class ServerStartTest {

	@TempDir
	Path workDir;

	@Test
	void serverStopsOnWrongSchemaVersion() throws Exception {
		TestDatabase.create();
		TestDatabase.execute("update ADMIN set AVALUE = '9.15.0' where AKEY = 'VERSION'");
		// Written into workDir, which becomes the process's working directory below.
		Files.writeString(workDir.resolve("EAS2.properties"), "database.url=" + TestDatabase.SERVER + TestDatabase.NAME + "\n");
		final Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), eas2s.class.getName())
				.directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(new File(workDir.toFile(), "out.log")).start();
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, server.exitValue());
		assertTrue(Files.readString(workDir.resolve("out.log"), StandardCharsets.UTF_8).contains("database schema version is not matching"));
	}
}
