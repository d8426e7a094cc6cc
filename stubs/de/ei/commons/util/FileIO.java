/*
 * Stand-in for the maker's shared library de.ei.commons, which no registry serves:
 * only the members this project calls, written from its callers.
 */
package de.ei.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileIO {

	private FileIO() {
	}

	/** copies the file's content to target, replacing target */
	public static void copy(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
