package de.ei.eas2.common.fileio;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File operations in the interface directories.
 */
public class FileIOInterfaceDirs {

	private static final Logger logger = LoggerFactory.getLogger(FileIOInterfaceDirs.class);

	private FileIOInterfaceDirs() {
	}

	/**
	 * Moves a finished file to its final name, replacing an older file of that name, atomically
	 * where the file system allows it, so readers never see a half-written file. Missing parent
	 * directories of the target are created.
	 */
	public static void fileRename(Path from, Path to) throws IOException {
		// A bare file name has no parent and needs no directory.
		if (to.getParent() != null) {
			Files.createDirectories(to.getParent());
		}
		try {
			// REPLACE_EXISTING lets a newer file take the place of an older one of the same name.
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// The fallback, used e.g. when source and target lie on different file systems, may
			// copy instead of rename and so is not atomic.
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** deletes the files that exist among the given names; failures are logged */
	public static void removeListOfFiles(ArrayList<String> files) {
		for (String f : files) {
			try {
				// Paths.get throws InvalidPathException, a RuntimeException, for a malformed name.
				// The catch below lets one bad entry leave the rest to be deleted.
				if (Files.deleteIfExists(Paths.get(f))) {
					logger.debug("deleted {}", f);
				}
			} catch (IOException | RuntimeException e) {
				logger.error("could not delete {}: {}", f, e.getMessage());
			}
		}
	}
}
