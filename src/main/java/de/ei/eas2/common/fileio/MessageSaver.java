/*
 * Stores the MIME body parts of a received message as data files, plus optional attribute
 * (.res/.cor) and I/O trace files, in the interface directories picked for the message's partner
 * and transaction. The constructor works out every target path at once. saveDataToFileSystem then
 * writes to each regular target in turn, or to the orphan target if the partner is missing, has
 * receive disabled, or a target yields FileNotFoundException. Each save replaces the shared
 * usedFiles array and updates fileInfoMap. The attribute file reads the checksums back from that
 * map, so data files are always written before it. Attribute and trace files are written to a temp
 * file and then renamed into place.
 */
package de.ei.eas2.common.fileio;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Not built for concurrent use: every save call overwrites usedFiles and fileInfoMap on this
 * instance.
 */
public class MessageSaver extends FileIO {
	private ReceivedMessageAttributes rmAtts = null;
	/**
	 * Holds the server id only in the cluster edition and is empty otherwise, so res-file names
	 * carry the id only there.
	 */
	private final Optional<Long> serverId;
	/**
	 * The cluster edition always uses the res-file naming and attribute-file layout, whatever the
	 * property says.
	 */
	private final boolean isInterfaceInResFile = PropertyReader.isInterfaceInResFile() || eas2s.isClusterEdition();
	private final boolean isCommandOnReceiveActive = PropertyReader.isCommandOnReceiveActive();
	/**
	 * When true, the attribute file gets a DRY_RUN line; the data files are written all the same.
	 */
	private boolean dryRun = false;

	/**
	 * Holds the FileInfo entries of the most recent saveDataFiles call; one entry for a single
	 * part, one per part otherwise.
	 */
	private FileInfo[] usedFiles = null;

	/**
	 * Returns the files of the last save, which for the partner path is the last target written;
	 * null before any save or when the message had no body parts.
	 */
	public FileInfo[] getUsedFileNames() {
		if (usedFiles != null) {
			return usedFiles;
		} else {
			return null;
		}
	}

	/**
	 * Maps each body part to the FileInfo of its latest written copy, so createAttribFile can find
	 * that part's checksum.
	 */
	private final Map<MimeHelper.BinaryMailBodyPart, FileInfo> fileInfoMap = new HashMap<>();

	/**
	 * Regular targets in order; the last one is also archived.
	 */
	private final ArrayList<FilePathSpecification> filePathSpecifications = new ArrayList<>();
	/**
	 * Fallback target, used when the partner cannot receive or a regular target cannot be opened.
	 */
	private FilePathSpecification orphanFilePathSpecification;

	public MessageSaver(ReceivedMessageAttributes rmAtts, Optional<Long> serverId) {
		this(rmAtts, serverId, false);
	}

	public MessageSaver(final ReceivedMessageAttributes rmAtts, Optional<Long> serverId, boolean dryRun) {
		this.rmAtts = rmAtts;
		this.dryRun = dryRun;
		this.serverId = eas2s.isClusterEdition() ? serverId : Optional.empty();
		// Paths are fixed here, so the timestamps and sequence numbers in the file names come from
		// construction time, not save time.
		genFileNames();
	}

	/**
	 * Feeds the partner, then interface-specific settings, into one builder and takes both the
	 * regular list and the orphan spec from it.
	 */
	private void genFileNames() {
		Partner partner = rmAtts.partner;
		FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();
		if (partner != null) {
			filePathSpecificationBuilder.withPartner(partner);
			filePathSpecificationBuilder.withPid(partner.getPid());
		}

		if (isInterfaceInResFile) {
			configureFilePathSpecificationForResFileInterface(filePathSpecificationBuilder);
		} else {
			configureFilePathSpecificationForDirectoryInterface(filePathSpecificationBuilder, rmAtts.transaction);
		}

		// Clearing keeps a repeated call from piling up duplicate targets.
		filePathSpecifications.clear();
		filePathSpecifications.addAll(filePathSpecificationBuilder.build());
		// The orphan spec is built from the same builder state, so it shares the directory
		// settings made above.
		orphanFilePathSpecification = filePathSpecificationBuilder.buildOrphan();

		// Falling back to the orphan spec keeps the list non-empty, which saveDataToFileSystem
		// relies on when it takes the last element.
		if (filePathSpecifications.isEmpty()) {
			filePathSpecifications.add(orphanFilePathSpecification);
		}
	}

	private void configureFilePathSpecificationForResFileInterface(FilePathSpecificationBuilder filePathSpecificationBuilder) {
		// Overrides the partner pid set in genFileNames, so res-file mode never puts the partner
		// id into the path.
		filePathSpecificationBuilder.withPid(null);
		filePathSpecificationBuilder.withInDataDir("in");

		String ts = Helper.genTimeStamp();
		String seq = SequenceNumber.getNext();
		// With server id 7 the names become RECV-<ts>-7-<seq> and ORPH-<ts>-7-<seq>; without one,
		// RECV-<ts>-<seq>. One timestamp and one sequence value serve both, so the two names
		// match.
		String serverIdAsString = serverId.isPresent() ? String.valueOf(serverId.get()) + "-" : "";
		filePathSpecificationBuilder.withFileName("RECV-" + ts + "-" + serverIdAsString + seq);
		filePathSpecificationBuilder.withOrphanFileName("ORPH-" + ts + "-" + serverIdAsString + seq);
	}

	private void configureFilePathSpecificationForDirectoryInterface(FilePathSpecificationBuilder filePathSpecificationBuilder, Transaction transaction) {
		filePathSpecificationBuilder.withInDataDir("in");
		if (PropertyReader.isConnectVersion()) {
			configureFilePathSpecificationForAs2Connect(filePathSpecificationBuilder, transaction);
		}

		String inFilenamePattern = PropertyReader.getInterfaceInFilenamePattern();
		// A missing AS2 name or message id becomes X, so a pattern like [AS2NAME]_[MSGID] gives
		// X_X rather than a literal null.
		inFilenamePattern = inFilenamePattern.replace("[AS2NAME]", transaction.getAs2Name() == null ? "X" : transaction.getAs2Name());
		inFilenamePattern = inFilenamePattern.replace("[MSGID]", transaction.getMsgid() == null ? "X" : transaction.getMsgid());
		inFilenamePattern = inFilenamePattern.replace("[THREAD]", Thread.currentThread().getName());
		inFilenamePattern = inFilenamePattern.replace("[TRANSACTION]", String.valueOf(transaction.getId()));
		inFilenamePattern = inFilenamePattern.replace("[TIMESTAMP]", Helper.genTimeStamp());

		// The placeholders are filled in before sanitizing, so characters from the transaction
		// values are cleaned as well.
		filePathSpecificationBuilder.withFileName(sanitize(inFilenamePattern));
		// The orphan name gets the sender and receiver ids in front, e.g. HIS_MY_<name>, because
		// orphan files of different partners share one directory.
		String sndrRcvr = transaction.getHisid() + "_" + transaction.getMyid();
		filePathSpecificationBuilder.withOrphanFileName(sanitize(sndrRcvr + "_" + inFilenamePattern));
	}

	/**
	 * Sets the pid from the transaction rather than the partner; outside full multi-provider mode
	 * the pid slot takes the sender id instead.
	 */
	private void configureFilePathSpecificationForAs2Connect(final FilePathSpecificationBuilder filePathSpecificationBuilder, Transaction transaction) {
		if (InterfaceLogic.isFullMultiProviderModeForRecv()) {
			filePathSpecificationBuilder.withPid(transaction.getPid());
			filePathSpecificationBuilder.withHisid(transaction.getHisid());
		} else {
			filePathSpecificationBuilder.withPid(transaction.getHisid());
		}
	}

	/**
	 * Failures other than a missing file or directory end in a panic shutdown instead of being
	 * returned to the caller.
	 */
	public void saveDataToFileSystem(final MimePart msg, Optional<IOTrace> ioTrace) {
		ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = new ArrayList<>();
		try {
			// If conversion fails, the empty list made above is what remains when the shutdown
			// call returns.
			theBodyParts = MimeHelper.convMime2BinParts(msg);
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		}

		if (ifPartnerExistsAndReceiveIsEnabled()) {
			try {
				// Every target but the last is written without archiving; with three targets,
				// indexes 0 and 1 are plain and index 2 is archived.
				if (filePathSpecifications.size() > 1) {
					for (int i = 0; i < filePathSpecifications.size() - 1; i++) {
						saveData(theBodyParts, filePathSpecifications.get(i), false);
					}
				}

				// The return skips the orphan save; a FileNotFoundException from any target falls
				// through to it, and files already written to earlier targets stay in place.
				saveData(theBodyParts, filePathSpecifications.get(filePathSpecifications.size() -1), true);
				return;
			} catch (FileNotFoundException e) {
				// fall back to the orphan directory
			} catch (Exception e) {
				Eas2Thread.doPanicShutdown(e);
			}
		}

		// Reached when the partner is missing, receive is disabled, or a regular target could not
		// be opened.
		saveDataInOrphanDirectory(ioTrace, theBodyParts);
	}

	/**
	 * Archives the given files, which are the ones written for the last target.
	 */
	private void saveArchiveData(FileInfo[] usedFiles) {
		for (FileInfo fileInfo : usedFiles) {
			saveArchiveData(fileInfo);
		}
	}

	/**
	 * Failures are only logged, so the message is still delivered when the archive copy cannot be
	 * made.
	 */
	private void saveArchiveData(FileInfo fileInfo) {
		Path physFilePath = fileInfo.getPhysfile();
		// For in/RECV-x-5 the copy is in/RECV-x-5.archived in the same directory.
		Path archivePath = physFilePath.resolveSibling(physFilePath.getFileName().toString() + ".archived");

		try {
			de.ei.commons.util.FileIO.copy(physFilePath.toFile(), archivePath.toFile());
		} catch (Exception e) {
			logger.error("Could not create temporary archive file: {}", archivePath, e);
		}
	}

	/**
	 * Decides between the regular targets and the orphan target.
	 */
	private boolean ifPartnerExistsAndReceiveIsEnabled() {
		return rmAtts.partner != null && rmAtts.partner.isReceiveEnabled();
	}

	/**
	 * Unlike saveData, this does not create the data directory first; it always writes a .res
	 * (never .cor) in res-file mode, and it is the only path that writes the I/O trace.
	 */
	private void saveDataInOrphanDirectory(final Optional<IOTrace> ioTrace, final ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts) {
		try {
			logger.debug("===>>> ({}) {}", orphanFilePathSpecification.getInterfaceName(), orphanFilePathSpecification.getDataFile());
			Path orphanTemp = orphanFilePathSpecification.getTempDir();
			saveDataFiles(theBodyParts, orphanFilePathSpecification.getDataFile(), orphanTemp);
			if (isInterfaceInResFile) {
				createAttribFile(theBodyParts, orphanFilePathSpecification.getInterfaceName(), orphanFilePathSpecification.getDataFile() + ".res", orphanTemp);
			}

			saveIOTraceFile(ioTrace, orphanFilePathSpecification.getDataFile() + ".iotrace", orphanTemp);
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}

	/**
	 * Only runs when a partner exists, which makes the partner call in the .cor check below valid.
	 */
	private void saveData(final ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts, final FilePathSpecification filePathInfo, boolean archive) throws IOException {
		logger.debug("--->>> ({}) {}", filePathInfo.getInterfaceName(), filePathInfo.getDataFile());
		// Creating missing directories first keeps an absent data directory from pushing the
		// message to the orphan target.
		if (!Files.exists(filePathInfo.getDataDir())) {
			logger.debug("--->>> MKDIR: {}", filePathInfo.getDataDir());
			Files.createDirectories(filePathInfo.getDataDir());
		}

		saveDataFiles(theBodyParts, filePathInfo.getDataFile(), filePathInfo.getTempDir());
		// Runs after saveDataFiles, so usedFiles already lists the files just written for this
		// target.
		if (archive) {
			saveArchiveData(usedFiles);
		}

		if (isInterfaceInResFile) {
			String suffix = ".res";
			// A partner with command-on-receive set gets a .cor file instead of .res, provided the
			// feature is switched on.
			if (isCommandOnReceiveActive && rmAtts.partner.getCmdOnRecv() != 0) {
				suffix = ".cor";
			}
			createAttribFile(theBodyParts, filePathInfo.getInterfaceName(), filePathInfo.getDataFile() +  suffix, filePathInfo.getTempDir());
		}
	}

	/**
	 * With no body parts nothing is written and usedFiles keeps its earlier value.
	 */
	private void saveDataFiles(final ArrayList<MimeHelper.BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {
		if (parts.isEmpty()) {
			return;
		}
		// One part keeps the plain file name; several parts get an index suffix.
		if (parts.size() == 1) {
			saveSinglePart(parts, filepath, tempPath);
		} else {
			saveMultiPart(parts, filepath, tempPath);

		}
	}

	/**
	 * The FileInfo is created before the file is written, but the checksum is taken afterwards
	 * because it reads the written file.
	 */
	private void saveSinglePart(final ArrayList<MimeHelper.BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {
		usedFiles = new FileInfo[1];
		usedFiles[0] = getFileInfo(parts.get(0), filepath);
		saveDataFile(parts.get(0), filepath, tempPath);
		calculateChecksum(usedFiles[0]);
		fileInfoMap.put(parts.get(0), usedFiles[0]);
	}

	/**
	 * The attribute file keeps the base path without an index, so base-0, base-1 sit next to
	 * base.res.
	 */
	private void saveMultiPart(final ArrayList<MimeHelper.BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {
		usedFiles = new FileInfo[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			// For base path in/RECV-x the parts become in/RECV-x-0, in/RECV-x-1 and so on.
			Path f = Paths.get(filepath + "-" + i);
			usedFiles[i] = getFileInfo(parts.get(i), f);
			saveDataFile(parts.get(i), f, tempPath);
			calculateChecksum(usedFiles[i]);
			fileInfoMap.put(parts.get(i), usedFiles[i]);
		}
	}

	/**
	 * Records the part's name, its normalized content type and its content id; the checksum is
	 * added later.
	 */
	private FileInfo getFileInfo(final MimeHelper.BinaryMailBodyPart bodyPart, Path filepath) {
		FileInfo fileInfo = new FileInfo(filepath);
		fileInfo.setAs2name(bodyPart.getName());
		fileInfo.setContType(decodeContentType(bodyPart.getType()));
		fileInfo.setContId(bodyPart.getId());
		return fileInfo;
	}

	/**
	 * The fields are written in a fixed order as NAME [value] with CRLF line endings; the file is
	 * renamed to resfile only after the writer has closed.
	 */
	private void createAttribFile(final ArrayList<MimeHelper.BinaryMailBodyPart> parts, String interfaceName, String resfile, final Path tempDirectory) throws IOException {
		Transaction t = rmAtts.transaction;
		Partner p = rmAtts.partner;
		logger.debug("--->>> ({}) {}", interfaceName, resfile);
		// The temp file lives in the target's temp directory, so a partly written file never
		// appears under the final name.
		Path tempFile = createTempFile(tempDirectory);

		String resEncoding = PropertyReader.getResFileEncoding();
		final Charset charset = Helper.getCharsetForName(resEncoding);
		try (CharsetSafeWriter out = new CharsetSafeWriter(Files.newBufferedWriter(tempFile, charset), charset)) {
			out.write("INST_NAME     [" + PropertyReader.getEas2InstanceName() + "]\r\n");
			out.write("RECEIVED      [" + t.getCreated() + "]\r\n");
			out.write("ACKNOWLEDGED  [" + t.getChanged() + "]\r\n");
			out.write("AS2FROM       [" + t.getHisid() + "]\r\n");
			out.write("AS2TO         [" + t.getMyid() + "]\r\n");

			if (rmAtts instanceof ReceivedSmtpMessageAttributes) {
				ReceivedSmtpMessageAttributes par = (ReceivedSmtpMessageAttributes) rmAtts;
				if (par.toAddresses != null) {
					for (String adr : par.toAddresses) {
						out.write("MAIL_TO       [" + adr + "]\r\n");
					}
				}
				if (par.ccAddresses != null) {
					for (String adr : par.ccAddresses) {
						out.write("MAIL_CC       [" + adr + "]\r\n");
					}
				}
				if (par.replyToAddresses != null) {
					for (String adr : par.replyToAddresses) {
						out.write("MAIL_REPLY_TO [" + adr + "]\r\n");
					}
				}
			}

			// A single unnamed part is listed under the transaction's AS2 name; otherwise every
			// part is listed under its own name with its checksum.
			if (parts.size() == 1 && parts.get(0).getName() == null) {
				out.write("FILENAME      [" + t.getAs2Name() + "]\r\n");
				writeChecksumAttributes(parts.get(0), out);
			} else {
				for(MimeHelper.BinaryMailBodyPart part : parts) {
					out.write("FILENAME      [" + part.getName() + "]\r\n");
					writeChecksumAttributes(part, out);
				}
			}

			out.write("MESSAGE_ID    [" + t.getMsgid() + "]\r\n");
			out.write("SUBJECT       [" + t.getSubject() + "]\r\n");
			out.write("CERT_SERIAL   [" + rmAtts.signCertSerialNumber + "]\r\n");
			out.write("CERT_ALIAS    [" + rmAtts.signCertAlias + "]\r\n");

			if (p != null) {
				out.write("P_INT_ID      [" + p.getPid() + "]\r\n");
				if (p.getCustNo() != null) {
					out.write("CUST_NO       [" + p.getCustNo() + "]\r\n");
				}
			} else {
				out.write("P_INT_ID      []\r\n");
			}

			out.write("TRANS_ID      [" + t.getId() + "]\r\n");
			out.write("DOC_ID        [" + t.getDocid() + "]\r\n");
			out.write("ORG_DOC_ID    [" + t.getOrgDocid() + "]\r\n");
			out.write("STATUS        [" + t.getStatus() + "]\r\n");
			out.write("ERRORCODE     [" + t.getError() + "]\r\n");
			out.write("DESCRIPTION   [" + t.getDescr() + "]\r\n");

			for (MimeHelper.BinaryMailBodyPart part : parts) {
				out.write("CONTENT_TYPE  [" + decodeContentType(part.getType()) + "]\r\n");
			}

			// Content ids are written only for multipart messages.
			if (parts.size() > 1) {
				for (MimeHelper.BinaryMailBodyPart part : parts) {
					out.write("CONTENT_ID    [" + part.getId() + "]\r\n");
				}
			}

			// A partner with auto-acknowledge set always gets false here, whatever the message
			// asked for.
			if (p != null && p.getAutoack() != 0) {
				out.write("MDN_REQUEST   [false]\r\n");
			} else {
				out.write("MDN_REQUEST   [" + rmAtts.sendMDN + "]\r\n");
			}

			if (isCommandOnReceiveActive && p != null && p.getCmdOnRecv() != 0) {
				out.write("CMD_ON_RECV   [true]\r\n");
			}

			if (dryRun) {
				out.write("DRY_RUN       [true]\r\n");
			}
		}
		Path resFile = Paths.get(resfile);
		FileIOInterfaceDirs.fileRename(tempFile, resFile);
	}

	/**
	 * Skips both lines when the checksum was never computed or failed, since the FileInfo fields
	 * are then null.
	 */
	private void writeChecksumAttributes(MimeHelper.BinaryMailBodyPart part, CharsetSafeWriter out) throws IOException {
		FileInfo relatedFileInfo = fileInfoMap.get(part);
		if (relatedFileInfo != null && relatedFileInfo.getChecksumAlgorithm() != null && relatedFileInfo.getChecksumDigest() != null) {
			out.write("CHECKSUM_ALGORITHM      [" + relatedFileInfo.getChecksumAlgorithm() + "]\r\n");
			out.write("CHECKSUM_DIGEST      [" + relatedFileInfo.getChecksumDigest() + "]\r\n");
		}
	}

	/**
	 * Connect versions and calls without a trace write nothing.
	 */
	private void saveIOTraceFile(final Optional<IOTrace> ioTrace, String traceFilePath, final Path tempDirectory) throws IOException {
		if (PropertyReader.isConnectVersion()) {
			return;
		}

		if (ioTrace.isEmpty()) {
			return;
		}

		// Written to a temp file first and then renamed, like the attribute file.
		Path tempFile = createTempFile(tempDirectory);
		try (OutputStream traceOut = Files.newOutputStream(tempFile)) {
			ioTrace.get().getTraceBuffer().writeTo(traceOut);
		}
		Path traceFile = Paths.get(traceFilePath);
		FileIOInterfaceDirs.fileRename(tempFile, traceFile);
	}

	/**
	 *  Decodes the name of the content type parameter using {@link MimeUtility#decodeText(String)
	 *  MimeUtility.decodeText}.
	 * <p>
	 *  The purpose of this is to normalize the representation of the {@code name} parameter in the content type
	 *  header, coming from various user agents.
	 * <p>
	 *  If the given content type cannot be parsed, it is kept as given apart from the whitespace cleanup below.
	 * <p>
	 *  {@code decodeContentType} also does some whitespace cleanup, returning a result with no line breaks and
	 *  a single space after every {@literal ;}.
	 * @param contentType The raw content type (header value)
	 * @return The normalized content type header
	 */
	private String decodeContentType(String contentType) {
		try {
			ContentType mimeContentType = new ContentType(contentType);
			String name = mimeContentType.getParameter("name");
			if (name != null) {
				name = MimeUtility.decodeText(name);
				mimeContentType.setParameter("name", name);
			}
			contentType = mimeContentType.toString();
		} catch (ParseException | UnsupportedEncodingException e) {
			// keep the raw content type
		}
		// Folded lines and spacing after semicolons are normalized: a/b;\r\n\tx=1 becomes a/b;
		// x=1.
		contentType = contentType.replaceAll("[\\r]?\\n\\s*", " ");
		return contentType.replaceAll(";\\s*", "; ");
	}

	/**
	 * Failures are only logged and leave the checksum fields unset, so the attribute file simply
	 * has no checksum lines.
	 */
	private void calculateChecksum(FileInfo fileInfo) {
		if (fileInfo != null && fileInfo.getPhysfile() != null) {
			logger.trace("Calculating checksum for {}", fileInfo.getAs2name());

			try {
				String algorithm = "SHA-256";
				String digest = calculateMessageDigest(fileInfo.getPhysfile().toFile(), algorithm);
				fileInfo.setChecksumAlgorithm(algorithm);
				fileInfo.setChecksumDigest(digest);
				logger.debug("Calculated checksum, using algorithm '{}', digest '{}'", algorithm, digest);
			} catch (NoSuchAlgorithmException e) {
				logger.warn("Could not create checksum, no such algorithm", e);
			} catch (IOException e) {
				logger.warn("Could not read file while creating checksum", e);
			}
		} else {
			logger.warn("FileInfo incomplete - checksum will not be created");
		}
	}

	private static String calculateMessageDigest(final File file, String algorithm) throws IOException, NoSuchAlgorithmException {
		try (RandomAccessFile reader = new RandomAccessFile(file, "r"); FileChannel channel = reader.getChannel()) {

			final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			final long size = channel.size();
			long position = 0L;
			// Reads in 1 MiB blocks; a 2.5 MiB file is read as 1048576, 1048576 and 524288 bytes.
			long chunk = 1048576L;
			byte[] buffer = new byte[(int) chunk];

			while (position < size) {
				// The cast cannot overflow because the value never exceeds the 1 MiB chunk.
				int mapSize = (int) Math.min(size - position, chunk);
				int byteRead = reader.read(buffer, 0, mapSize);
				if (byteRead > 0) {
					messageDigest.update(buffer, 0, byteRead);
					position += byteRead;
				}
				// A read of zero repeats the loop; end of stream stops it before the size is
				// reached.
				if (byteRead < 0) {
					break;
				}
			}
			// Hex-encodes the SHA-256 bytes with StringUtil.asHex.
			return StringUtil.asHex(messageDigest.digest());
		}
	}

	/**
	 * Describes one written data file: its fixed physical path, the part's metadata and the
	 * checksum filled in after writing.
	 */
	public class FileInfo {
		private final Path physfile;
		private String as2name;
		private String contType;
		private String contId;
		/**
		 * Never set in this class; only the public setter below fills it.
		 */
		private String archiveId;
		private String checksumAlgorithm;
		private String checksumDigest;

		protected FileInfo(Path phyfile) {
			this.physfile = phyfile;
		}

		protected void setAs2name(String as2name) {
			this.as2name = as2name;
		}

		protected void setContType(String contType) {
			this.contType = contType;
		}

		protected void setContId(String contId) {
			this.contId = contId;
		}

		public Path getPhysfile() {
			return physfile;
		}

		public String getAs2name() {
			return as2name;
		}

		public String getContType() {
			return contType;
		}

		public String getContId() {
			return contId;
		}

		/**
		 * Reads the size from the file system on each call, so it shows the file's current state.
		 */
		public long getFileSize() {
			return FileIO.getFileSize(physfile);
		}

		public String getArchiveId() {
			return archiveId;
		}

		public void setArchiveId(String archiveId) {
			this.archiveId = archiveId;
		}

		public String getChecksumAlgorithm() {
			return checksumAlgorithm;
		}

		public void setChecksumAlgorithm(String checksumAlgorithm) {
			this.checksumAlgorithm = checksumAlgorithm;
		}

		public String getChecksumDigest() {
			return checksumDigest;
		}

		public void setChecksumDigest(String checksumDigest) {
			this.checksumDigest = checksumDigest;
		}
	}
}
