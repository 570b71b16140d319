package org.cyberix.service.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * The Class DateUtils.
 */
public class DateUtils {

	/** The date pattern. */
	public static String DATE_PATTERN = "yyyy-MM-dd";

	public static String PDF_DATE_PATTERN = "dd-MM-yyyy";

	public static String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	public static String DATE_TIME_MS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Start date delimiter.
	 */
	private static final String START_DATE_DELIMITER = "[";

	/**
	 * End date delimiter.
	 */
	private static final String END_DATE_DELIMITER = "]";

	/**
	 * Matches a four-digit hhmm offset with hours 00 to 14 and minutes 00 to 59, e.g. "0530" or
	 * "1400".
	 */
	public static final String TIMEZONE_PATTERN = "([0][0-9]|[1][0-4])[0-5][0-9]";

	/**
	 * The date time formatter.
	 */
	public static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	/**
	 * A null date gives null and a formatting failure gives an empty string, so callers can tell
	 * them apart.
	 */
	public static String formatDateWithPattern(Date value, String pattern) {
		if (value == null) {
			return null;
		}
		String result = null;
		// Built per call, outside the try, so an invalid pattern throws to the caller.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			result = sdf.format(value);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * The date at the system time zone, or null.
	 */
	public static LocalDateTime toLocalDateTime(Date value) {
		return value == null ? null : LocalDateTime.ofInstant(value.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Last instant of the monthly period holding the date, e.g. 2024-02-10 gives
	 * 2024-02-29T23:59:59.999999999.
	 */
	public static LocalDateTime getEndDateOfPeriod(LocalDateTime value) {
		return YearMonth.from(value).atEndOfMonth().atTime(23, 59, 59, 999_999_999);
	}

	/**
	 * Calendar months from the start date's month to the end date's month, e.g. 2024-01-31 to
	 * 2024-03-01 gives 2, and the same month gives 0.
	 */
	public static int getMonthBetween(LocalDateTime start, LocalDateTime end) {
		return (int) ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(end));
	}

	/**
	 * First instant of the monthly period holding the date, e.g. 2024-02-10 gives 2024-02-01T00:00.
	 */
	public static LocalDateTime getStartDateOfPeriodV2(Date value) {
		return YearMonth.from(toLocalDateTime(value)).atDay(1).atStartOfDay();
	}

	/**
	 * Last instant of the monthly period holding the date (see getEndDateOfPeriod).
	 */
	public static LocalDateTime getEndDateOfPeriodV2(Date value) {
		return getEndDateOfPeriod(toLocalDateTime(value));
	}

	/**
	 * The date-time at the system time zone as a Date (to the millisecond), or null.
	 */
	public static Date toDate(LocalDateTime value) {
		return value == null ? null : Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Reads the text with the pattern, e.g. "2024-02-10" with DATE_PATTERN.
	 */
	public static Date stringToDate(String value, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(value);
	}
}
