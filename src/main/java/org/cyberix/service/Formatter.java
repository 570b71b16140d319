/*
 * Turns nullable values into display strings, giving an empty string for null instead of failing
 * or printing "null".
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Formatter {
	public static String format(Long value) {
		return value != null ? value.toString() : "";
	}
	public static String format(Double value) {
		return value != null ? value.toString() : "";
	}
	public static String format(BigDecimal value) {
		// toPlainString avoids scientific notation, so 1E+3 prints as 1000.
		return value != null ? value.toPlainString() : "";
	}
	public static String format(String value) {
		return value != null ? value : "";
	}
	public static String format(Date date, String pattern) {
		return date != null ? new SimpleDateFormat(pattern).format(date) : "";
	}
	public static String format(Date value, DateTimeFormatter dateFormat) {
		// Formats an Instant, so the formatter needs a zone when its pattern has date fields.
		return value != null ? dateFormat.format(value.toInstant()) : "";
	}
}
