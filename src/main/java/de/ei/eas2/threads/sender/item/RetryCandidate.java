package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sent transaction whose outgoing file(s) are still kept for a retry. Once the transfer is
 * acknowledged, the files are deleted, or moved to the "errors" directory beside them when the
 * transfer failed.
 */
public class RetryCandidate {

	private static final Logger logger = LoggerFactory.getLogger(RetryCandidate.class);

	/**
	 * The name of the directory created beside the outgoing file, as in /out/a.edi going to
	 * /out/errors/a.edi.
	 */
	static final String ERRORS_DIR = "errors";

	private final Database db;
	private final Transaction t;

	public RetryCandidate(Database db, Transaction t) {
		this.db = db;
		this.t = t;
	}

	/** writes the delivery report when the transaction asked for one */
	public void createDeliveryReport() {
		// Zero or a negative value means no report was requested.
		if (t.getRequestdr() <= 0) {
			return;
		}
		final ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
		atts.setPartner(t.getPid() == null ? null : db.getPartner(t.getPid()));
		atts.setTransaction(t);
		new ReportSaver(atts).saveDeliveryReport();
	}

	/** moves the outgoing files to the errors directory beside them */
	public void moveToErrorsDir() {
		for (Path f : getFiles()) {
			try {
				// Files already gone are skipped. An earlier file of the same name in the errors
				// directory is replaced.
				if (Files.exists(f)) {
					final Path target = errorsFile(f);
					Files.createDirectories(target.getParent());
					Files.move(f, target, StandardCopyOption.REPLACE_EXISTING);
					logger.debug("moved {} to {}", f, target);
				}
			} catch (IOException e) {
				logger.error("could not move {} to the errors directory: {}", f, e.getMessage());
			}
		}
	}

	/** deletes the outgoing files */
	public void deleteFile() {
		getFiles().forEach(RetryCandidate::delete);
	}

	/** deletes the outgoing files from the errors directory */
	public void deleteErrFile() {
		getFiles().forEach(f -> delete(errorsFile(f)));
	}

	private static Path errorsFile(Path f) {
		return f.resolveSibling(ERRORS_DIR).resolve(f.getFileName());
	}

	private static void delete(Path f) {
		try {
			Files.deleteIfExists(f);
		} catch (IOException e) {
			logger.error("could not delete {}: {}", f, e.getMessage());
		}
	}

	/** the transaction's file, or the files of a multifile transaction */
	private List<Path> getFiles() {
		final List<Path> files = new ArrayList<>();
		// A multifile transaction lists its files in the database. Otherwise a null or empty name
		// gives no files at all.
		if (t.getMultifile() != 0) {
			try (Database.MultifileIterator it = db.getMultifilesForTransaction(t)) {
				Multifile mf;
				while ((mf = it.next()) != null) {
					files.add(Paths.get(mf.getName()));
				}
			} catch (IOException e) {
				// On a read error the files collected so far are still returned.
				logger.error("could not read files of transaction {}: {}", t.getId(), e.getMessage());
			}
		} else if (t.getName() != null && !t.getName().isEmpty()) {
			files.add(Paths.get(t.getName()));
		}
		return files;
	}
}
