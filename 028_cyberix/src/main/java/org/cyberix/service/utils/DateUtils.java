package org.cyberix.service.utils;

import java.text.SimpleDateFormat;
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
}
