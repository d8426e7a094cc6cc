package de.ei.eas2.common;

import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The raw bytes of one transfer, kept so they can be written to the IO trace directory
 * (iotrace.directory). Tracing runs while the trigger file (iotrace.trigger.file) exists, or
 * always when none is configured; in intelligent mode (iotrace.mode.intelligent) only erroneous
 * transfers are written.
 */
public class IOTrace {

	private static final Logger logger = LoggerFactory.getLogger(IOTrace.class);

	/** whether the trace holds received or sent bytes */
	public enum traceDirection {
		TRC_RECV, TRC_SEND
	}

	private final traceDirection direction;
	/**
	 * Reused for every prepareTrace call, so only the last message prepared is kept.
	 */
	private final ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream();
	private String pid;
	private boolean error;

	public IOTrace(traceDirection direction) {
		this.direction = direction;
	}

	/** takes the message as it travelled, headers included */
	public void prepareTrace(MimeMessage message) {
		// Reset first so that no bytes of an earlier message remain. A failed writeTo may leave a
		// partial message here.
		traceBuffer.reset();
		try {
			message.writeTo(traceBuffer);
		} catch (IOException | MessagingException e) {
			logger.warn("could not prepare IO trace: {}", e.getMessage());
		}
	}

	/** takes the raw bytes, e.g. an HTTP header and its body; the second part may be null */
	public void prepareTrace(byte[] part1, byte[] part2) {
		traceBuffer.reset();
		if (part1 != null) {
			traceBuffer.writeBytes(part1);
		}
		if (part2 != null) {
			traceBuffer.writeBytes(part2);
		}
	}

	/** names the partner in the trace file; null for an unknown partner */
	public void attachPartner(Partner partner) {
		// Only the pid is kept; later changes to the partner do not reach the file name.
		this.pid = partner == null ? null : partner.getPid();
	}

	public void setErrorState(boolean error) {
		this.error = error;
	}

	public ByteArrayOutputStream getTraceBuffer() {
		return traceBuffer;
	}

	/** drops the bytes; a later writeTraceToFile writes nothing */
	public void disposeTrace() {
		traceBuffer.reset();
	}

	/** writes the trace file when tracing is on for this transfer; failures are only logged */
	public void writeTraceToFile() {
		final String dir = PropertyReader.getIoTraceDirectory();
		// Nothing is written without a directory or without bytes, e.g. after disposeTrace.
		if (dir == null || traceBuffer.size() == 0 || !isTracingActive()) {
			return;
		}
		// The time stamp plus the sequence number keep names unique in the process. Example:
		// <stamp>-000042-RECV-P_1-ERROR.iotrace, where a pid "P/1" becomes "P_1".
		final String name = Helper.genTimeStamp() + "-" + SequenceNumber.getNext() + "-"
				+ (direction == traceDirection.TRC_RECV ? "RECV" : "SEND")
				+ (pid == null ? "" : "-" + pid.replaceAll("[^A-Za-z0-9._-]", "_"))
				+ (error ? "-ERROR" : "") + ".iotrace";
		try {
			final Path file = Paths.get(dir, name);
			// Creates the trace directory on first use.
			Files.createDirectories(file.getParent());
			Files.write(file, traceBuffer.toByteArray());
			logger.debug("IO trace written: {}", file);
		} catch (IOException e) {
			logger.error("could not write IO trace {}: {}", name, e.getMessage());
		}
	}

	private boolean isTracingActive() {
		final String trigger = PropertyReader.getIoTraceTrigger();
		// A trigger that is configured but whose file is missing turns tracing off. With no
		// trigger configured, tracing stays on.
		if (trigger != null && !Files.exists(Paths.get(trigger))) {
			return false;
		}
		// In intelligent mode only a trace marked by setErrorState(true) before writing is kept.
		return error || !PropertyReader.isIoTraceIntelligent();
	}
}
