/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.shared;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** Date arithmetic and formatting; dates are read in the server's time zone. */
public final class DateUtils {

    private static final String DATE_PATTERN = "dd/MM/yyyy";

    private DateUtils() {
    }

    public static Date addDaysToDate(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYearsToDate(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Number of calendar days from one date to the other (negative when to is before from). */
    public static double daysBetween(Date from, Date to) {
        return ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /** True when the day of date lies between the days of from and to, both included; a null bound is open. */
    public static boolean isWithinDateWithoutTime(Date date, Date from, Date to) {
        if (date == null) {
            return false;
        }
        LocalDate day = toLocalDate(date);
        return (from == null || !day.isBefore(toLocalDate(from))) && (to == null || !day.isAfter(toLocalDate(to)));
    }

    public static String formatAsDate(Date date) {
        return formatDateWithPattern(date, DATE_PATTERN);
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
