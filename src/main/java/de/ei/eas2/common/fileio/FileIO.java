package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the classes that write received data into the interface directories.
 * <p>
 * Layout below an interface root R: data goes to R[/pid][/hisid]/&lt;in data dir&gt;, messages that
 * cannot be delivered to R(primary)/orphan, and files are written in R/temp first and then
 * renamed into place.
 */
public class FileIO {

	static final String ORPHAN_DIR = "orphan";
	static final String TEMP_DIR = "temp";

	/**
	 * getClass() makes the log show the concrete saver class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected FilePathSpecificationBuilder newFilePathSpecificationBuilder() {
		return new FilePathSpecificationBuilder();
	}

	/** creates an empty temporary file in dir, creating dir when missing */
	protected Path createTempFile(Path dir) throws IOException {
		// Files.createTempFile needs an existing directory.
		Files.createDirectories(dir);
		// The JDK picks a unique name, so concurrent writers in one temp directory do not collide.
		return Files.createTempFile(dir, "eas2-", ".tmp");
	}

	/** writes the bytes to a temporary file in tempDir and renames it to file */
	protected void saveDataFile(byte[] content, Path file, Path tempDir) throws IOException {
		// Callers pass the temp directory under the same root as file, which lets the rename below
		// be atomic on one file system.
		final Path temp = createTempFile(tempDir);
		try {
			Files.write(temp, content);
			FileIOInterfaceDirs.fileRename(temp, file);
		} finally {
			// After a successful rename the temp path no longer exists, so this only removes
			// leftovers of a failed write or rename.
			Files.deleteIfExists(temp);
		}
	}

	/** writes the content of the body part to file, through a temporary file in tempDir */
	protected void saveDataFile(MimeHelper.BinaryMailBodyPart part, Path file, Path tempDir) throws IOException {
		saveDataFile(part.getContent(), file, tempDir);
	}

	/** s with the characters that are not allowed in file names (/\:*?"<>| and controls) replaced by '_' */
	public static String sanitize(String s) {
		// Example: "a/b:c" gives "a_b_c".
		return s == null ? null : s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** the size of the file, 0 when it does not exist or cannot be read */
	public static long getFileSize(Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			// A missing file and a read error look alike to the caller: both give 0.
			return 0;
		}
	}

	/** Where the files of one interface go. */
	public static class FilePathSpecification {
		private final String interfaceName;
		private final Path dataDir;
		private final Path dataFile;
		private final Path tempDir;

		FilePathSpecification(String interfaceName, Path dataDir, Path dataFile, Path tempDir) {
			this.interfaceName = interfaceName;
			this.dataDir = dataDir;
			this.dataFile = dataFile;
			this.tempDir = tempDir;
		}

		public String getInterfaceName() {
			return interfaceName;
		}

		public Path getDataDir() {
			return dataDir;
		}

		public Path getDataFile() {
			return dataFile;
		}

		public Path getTempDir() {
			return tempDir;
		}
	}

	/**
	 * Builds the file paths for the interfaces that a message goes to. With only the primary
	 * interface root configured, that is the primary one. With the secondary root active, the
	 * partner's interface usage decides, and a partner that uses neither gets no regular path.
	 */
	public static class FilePathSpecificationBuilder {
		private Partner partner;
		private String pid;
		private String hisid;
		private String inDataDir;
		private String fileName;
		private String orphanFileName;

		public FilePathSpecificationBuilder withPartner(Partner partner) {
			this.partner = partner;
			return this;
		}

		/** the partner directory below the root; null for none */
		public FilePathSpecificationBuilder withPid(String pid) {
			this.pid = pid;
			return this;
		}

		/** a sender directory below the partner directory; null for none */
		public FilePathSpecificationBuilder withHisid(String hisid) {
			this.hisid = hisid;
			return this;
		}

		public FilePathSpecificationBuilder withInDataDir(String inDataDir) {
			this.inDataDir = inDataDir;
			return this;
		}

		public FilePathSpecificationBuilder withFileName(String fileName) {
			this.fileName = fileName;
			return this;
		}

		public FilePathSpecificationBuilder withOrphanFileName(String orphanFileName) {
			this.orphanFileName = orphanFileName;
			return this;
		}

		public Collection<FilePathSpecification> build() {
			final List<FilePathSpecification> specs = new ArrayList<>();
			final boolean secondaryActive = PropertyReader.isSecondaryInterfaceRootActive();
			// The primary root gets a spec when the secondary root is off, when there is no
			// partner, or when the partner uses the primary. A partner with both usage flags 0
			// gets an empty collection.
			if (!secondaryActive || partner == null || partner.getPrimaryInterfaceUsed() != 0) {
				specs.add(spec(PropertyReader.getPrimaryInterfaceRoot(), nameOr(PropertyReader.getPrimaryInterfaceName(), "primary")));
			}
			// Both conditions can hold, giving two specs; the primary always comes first.
			if (secondaryActive && partner != null && partner.getSecondaryInterfaceUsed() != 0) {
				specs.add(spec(PropertyReader.getSecondaryInterfaceRoot(), nameOr(PropertyReader.getSecondaryInterfaceName(), "secondary")));
			}
			return specs;
		}

		/** the place for a message that cannot be delivered: the orphan directory of the primary root */
		public FilePathSpecification buildOrphan() {
			final Path root = Paths.get(PropertyReader.getPrimaryInterfaceRoot());
			final Path dir = root.resolve(ORPHAN_DIR);
			// orphanFileName must be set; Path.resolve(null) throws NullPointerException.
			return new FilePathSpecification(ORPHAN_DIR, dir, dir.resolve(orphanFileName), root.resolve(TEMP_DIR));
		}

		private FilePathSpecification spec(String rootName, String interfaceName) {
			final Path root = Paths.get(rootName);
			Path dir = root;
			// pid and hisid pass through sanitize, so a slash cannot add a level. inDataDir is
			// resolved as given. Example: root /r, pid P1, hisid X, dir in, file f gives
			// /r/P1/X/in/f with temp dir /r/temp.
			if (pid != null) {
				dir = dir.resolve(sanitize(pid));
			}
			if (hisid != null) {
				dir = dir.resolve(sanitize(hisid));
			}
			if (inDataDir != null) {
				dir = dir.resolve(inDataDir);
			}
			// fileName must be set, as with orphanFileName.
			return new FilePathSpecification(interfaceName, dir, dir.resolve(fileName), root.resolve(TEMP_DIR));
		}

		private static String nameOr(String name, String dflt) {
			return name == null ? dflt : name;
		}
	}
}
