package de.ei.eas2.common;

import de.ei.eas2.db.Partner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers shared by the server's classes.
 */
public class Helper {

	private static final Logger logger = LoggerFactory.getLogger(Helper.class);

	/**
	 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all threads.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	private Helper() {
	}

	/** sleeps, ending early when interrupted */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** the ID of the server's time zone, e.g. Europe/Berlin */
	public static String getTimeZoneID() {
		return ZoneId.systemDefault().getId();
	}

	/** the server's current offset from UTC, e.g. +01:00 */
	public static String getTimeZone() {
		// The offset follows daylight saving time, so it is read afresh on every call.
		return ZonedDateTime.now().getOffset().getId();
	}

	/**
	 * Moves a date (yyyy-MM-dd, optionally followed by a time HH:mm:ss) by the given hours.
	 *
	 * @param withTime true to answer date and time, false for the date alone
	 */
	public static String adjustDate(String date, int hours, boolean withTime) {
		// More than ten characters counts as date plus time and must then hold at least 19.
		// Anything after the first 19 is ignored. A shorter value must be exactly yyyy-MM-dd.
		// Example: 23:30 plus 2 hours gives the next day's date.
		final LocalDateTime t = date.length() > 10
				? LocalDateTime.parse(date.substring(0, 19), DATE_TIME)
				: LocalDate.parse(date, DATE).atStartOfDay();
		return t.plusHours(hours).format(withTime ? DATE_TIME : DATE);
	}

	/** today's date, yyyy-MM-dd */
	public static String today() {
		return LocalDate.now().format(DATE);
	}

	/** the first len characters of s, or s when it is shorter */
	public static String leftstring(String s, int len) {
		// len must be zero or more; a negative len makes substring throw.
		return s.length() > len ? s.substring(0, len) : s;
	}

	/** s without any double quote, e.g. an AS2 name sent as a quoted string; null stays null */
	public static String removeDoubleQuotes(String s) {
		// trim runs after the quotes are gone, so "\" a \"" gives "a".
		return s == null ? null : s.replace("\"", "").trim();
	}

	/** the current time as yyyyMMddHHmmssSSS, for file names and generated message ids */
	public static String genTimeStamp() {
		return LocalDateTime.now().format(TIME_STAMP);
	}

	/** a message id without its angle brackets: "&lt;a@b&gt;" gives "a@b"; null stays null */
	public static String getCoreId(String msgid) {
		if (msgid == null) {
			return null;
		}
		String id = msgid.trim();
		// Each bracket is removed on its own, so "<a" and "a>" both give "a".
		if (id.startsWith("<")) {
			id = id.substring(1);
		}
		if (id.endsWith(">")) {
			id = id.substring(0, id.length() - 1);
		}
		return id;
	}

	/**
	 * Whether the async MDN for the partner waits until its command on receive has run: the
	 * command.postpone.async.mdn setting is on, a command on receive is configured and the partner
	 * uses it.
	 */
	public static boolean postponeAsyncMdnUntilCommandExecution(Partner partner) {
		// A null partner answers false before any setting is read.
		return partner != null && partner.getCmdOnRecv() != 0 && PropertyReader.isCommandOnReceiveActive()
				&& PropertyReader.isCommandPostponeAsyncMdn();
	}

	/** the exception's message, or its class name when it has none */
	public static String getMessageOrName(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}

	/** decodes Base64 text to a UTF-8 string; null stays null */
	public static String base64decode(String s) {
		// trim drops surrounding whitespace. The basic decoder throws IllegalArgumentException on
		// a line break inside the text.
		return s == null ? null : new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/** the charset of that name, UTF-8 when the name is missing or unknown */
	public static Charset getCharsetForName(String name) {
		if (name != null) {
			try {
				// A blank or malformed name and an unsupported charset both throw subclasses of
				// IllegalArgumentException, which lead to UTF-8 below.
				return Charset.forName(name.trim());
			} catch (IllegalArgumentException e) {
				logger.warn("unknown charset '{}' - using UTF-8", name);
			}
		}
		return StandardCharsets.UTF_8;
	}
}
