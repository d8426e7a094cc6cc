/*
 * Writes a received MDN or a delivery report as files into the "in" directory of each interface
 * that FilePathSpecificationBuilder selects for the partner. Both public methods end in save,
 * which asks the builder for the target paths, then writes the optional data file and the ".res"
 * attribute file for each path. Each file goes through a temporary file in that interface's temp
 * directory and is renamed into place. An I/O failure for one interface is logged, and the other
 * interfaces are still written.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Writes reports on sent transactions into the partner's in directories: a received MDN
 * ("MDN-&lt;time&gt;-&lt;seq&gt;" with the MDN as data file) or a delivery report
 * ("DR-&lt;time&gt;-&lt;seq&gt;"), each with a ".res" attribute file naming the transaction.
 */
public class ReportSaver extends FileIO {

	private final ReceivedMessageAttributes atts;

	public ReportSaver(ReceivedMessageAttributes atts) {
		this.atts = atts;
	}

	/** saves a received MDN; failures are logged */
	public void saveDataToFileSystem(MimeMessage mdn) {
		// The whole MDN, headers included, is read into memory before any path is built, so an MDN
		// that cannot be read writes no file at all.
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			mdn.writeTo(data);
		} catch (IOException | MessagingException e) {
			logger.error("could not read MDN for report: {}", e.getMessage());
			return;
		}
		save("MDN", data.toByteArray());
	}

	/** saves the delivery report of the transaction; failures are logged */
	public void saveDeliveryReport() {
		// A null data array makes save write only the ".res" file.
		save("DR", null);
	}

	private void save(String kind, byte[] data) {
		final Partner p = atts.partner;
		final FilePathSpecificationBuilder builder = newFilePathSpecificationBuilder().withPartner(p).withInDataDir("in")
				.withFileName(kind + "-" + Helper.genTimeStamp() + "-" + SequenceNumber.getNext());
		// With a partner and the res-file setting off, files go to <root>/<pid>/in, e.g. pid ABC
		// gives <root>/ABC/in/DR-<time>-<seq>; otherwise they go to <root>/in.
		if (p != null && !PropertyReader.isInterfaceInResFile()) {
			builder.withPid(p.getPid());
		}
		for (FilePathSpecification spec : builder.build()) {
			try {
				if (data != null) {
					saveDataFile(data, spec.getDataFile(), spec.getTempDir());
				}
				// The attribute file is written after the data file, so by the time the ".res"
				// exists the data file is already in place.
				writeAttribFile(kind, spec.getDataFile() + ".res", spec.getTempDir());
				logger.debug("--->>> ({}) {} report {}", spec.getInterfaceName(), kind, spec.getDataFile());
			} catch (IOException e) {
				logger.error("could not write {} report {}: {}", kind, spec.getDataFile(), e.getMessage());
			}
		}
	}

	private void writeAttribFile(String kind, String resFile, Path tempDir) throws IOException {
		// atts.transaction must be set; a null transaction ends in an exception at TRANS_ID that
		// the IOException handler in save does not catch.
		final Transaction t = atts.transaction;
		final Partner p = atts.partner;
		final Path temp = createTempFile(tempDir);
		// A missing or unknown encoding name falls back to UTF-8.
		final Charset charset = Helper.getCharsetForName(PropertyReader.getResFileEncoding());
		try (CharsetSafeWriter out = new CharsetSafeWriter(Files.newBufferedWriter(temp, charset), charset)) {
			out.write("INST_NAME     [" + PropertyReader.getEas2InstanceName() + "]\r\n");
			out.write("REPORT        [" + kind + "]\r\n");
			out.write("TRANS_ID      [" + t.getId() + "]\r\n");
			out.write("DOC_ID        [" + t.getDocid() + "]\r\n");
			out.write("ORG_DOC_ID    [" + t.getOrgDocid() + "]\r\n");
			out.write("MESSAGE_ID    [" + t.getMsgid() + "]\r\n");
			out.write("AS2FROM       [" + t.getMyid() + "]\r\n");
			out.write("AS2TO         [" + t.getHisid() + "]\r\n");
			out.write("FILENAME      [" + t.getAs2Name() + "]\r\n");
			// An unknown partner gives an empty value here.
			out.write("P_INT_ID      [" + (p == null ? "" : p.getPid()) + "]\r\n");
			out.write("STATUS        [" + t.getStatus() + "]\r\n");
			out.write("ERRORCODE     [" + t.getError() + "]\r\n");
			out.write("DESCRIPTION   [" + t.getDescr() + "]\r\n");
			out.write("CHANGED       [" + t.getChanged() + "]\r\n");
		}
		// The rename comes after the writer is closed, so the renamed file holds every line.
		FileIOInterfaceDirs.fileRename(temp, Paths.get(resFile));
	}
}
