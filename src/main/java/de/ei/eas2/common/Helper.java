package de.ei.eas2.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Small helpers shared by the server's classes.
 */
public class Helper {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private Helper() {
	}

	/** sleeps, ending early when interrupted */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** the ID of the server's time zone, e.g. Europe/Berlin */
	public static String getTimeZoneID() {
		return ZoneId.systemDefault().getId();
	}

	/** the server's current offset from UTC, e.g. +01:00 */
	public static String getTimeZone() {
		return ZonedDateTime.now().getOffset().getId();
	}

	/**
	 * Moves a date (yyyy-MM-dd, optionally followed by a time HH:mm:ss) by the given hours.
	 *
	 * @param withTime true to answer date and time, false for the date alone
	 */
	public static String adjustDate(String date, int hours, boolean withTime) {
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
		return s.length() > len ? s.substring(0, len) : s;
	}
}
