package org.cyberix.service;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Function;

import liquibase.repackaged.org.apache.commons.lang3.time.DateUtils;

import org.cyberix.admin.exception.BusinessException;

/**
 * Enumeration representing different time periods for data comparison.
 *
 * <p>This enum provides standardized time period calculations used for
 * comparing current data against historical periods.</p>
 *
 */
public enum Period {

    /**
     * Previous year period (N-1) - same period in the previous year.
     *
     * <p>Calculates a date exactly one year before the current date.
     * Useful for year-over-year comparisons.</p>
     */
    PREVIOUS_YEAR("N-1", date -> new PeriodResult(DateUtils.addYears(date, -1), null, null)),

    /**
     * Previous month period (M-1) - within 1 month prior.
     *
     * <p>Calculates a date exactly one month before the current date.
     * Useful for month-over-month comparisons.</p>
     */
    M1("M-1", date -> new PeriodResult(null, DateUtils.addMonths(date, -1), null)),

    /**
     * Two months prior period (M-2) - within 2 months.
     *
     * <p>Calculates a date exactly two months before the current date.
     * Useful for extended month-over-month comparisons.</p>
     */
    M2("M-2", date -> new PeriodResult(null, DateUtils.addMonths(date, -2), null)),

    /**
     * M-1&N-1 sets both the year and the month slot, which makes getInvoicesByPreviousPeriod
     * search both months at once.
     */
    PREVIOUS_YEAR_AND_M1("M-1&N-1", date -> new PeriodResult(DateUtils.addYears(date, -1), DateUtils.addMonths(date, -1), null)),
    /**
     * M-1&M-2&N-1 sets all three slots. getLastInvoices reads it for its three months.
     */
    PREVIOUS_YEAR_M1_AND_M2("M-1&M-2&N-1", date -> new PeriodResult(DateUtils.addYears(date, -1), DateUtils.addMonths(date, -1), DateUtils.addMonths(date, -2)));

    /**
     * String representation of the time period (for serialization/configuration).
     */
    private final String value;

    /**
     * Function that calculates the actual time period based on the current date.
     */
    private final Function<Date, PeriodResult> operation;

    /**
     * Constructor for Period enum values.
     *
     * @param value     String representation for the time period
     * @param operation Function that calculates the target dates based on current date
     */
    Period(String value, Function<Date, PeriodResult> operation) {
        this.value = value;
        this.operation = operation;
    }

    /**
     * Factory method to create Period enum from string value.
     *
     * <p>Converts string representations ("N-1", "M-1", "M-2", "M-1&N-1", "M-1&M-2&N-1") to their corresponding
     * Period enum values. Used primarily for configuration parsing.</p>
     *
     * @param value String representation of the time period
     * @return Period enum corresponding to the string value
     * @throws BusinessException if the value is not recognized
     */
    public static Period fromValue(String value) {
        // An unknown or null value throws, with a message that names the 'previousPeriod'
        // parameter.
        return Arrays.stream(Period.values()).filter(periodEnum -> periodEnum.getValue().equals(value)).findFirst().orElseThrow(() -> new BusinessException("Le paramètre 'previousPeriod' est obligatoire"));
    }

    /**
     * Calculates the actual dates for this time period.
     *
     * <p>Applies the period's calculation function to the provided date
     * to produce the target dates for comparison.</p>
     *
     * @param date Current date used as the base for calculation
     * @return Target dates for the time period comparison
     */
    public PeriodResult getPeriod(Date date){
        return operation.apply(date);
    }

    /**
     * Gets the string representation of this time period.
     *
     * @return String value representing this period (e.g., "N-1", "M-1", "M-2")
     */
    public String getValue() {
        return value;
    }

    /**
     * Holds the dates computed by a Period, and slots a constant does not use stay null. Date
     * shifts clamp to the month end, so one month back from the 31st gives the last day of the
     * shorter month.
     */
    public static class PeriodResult {
        private final Date previousYear;
        private final Date previousMonth;
        private final Date previous2Month;

        public PeriodResult(Date previousYear, Date previousMonth, Date previous2Month) {
            this.previousYear = previousYear;
            this.previousMonth = previousMonth;
            this.previous2Month = previous2Month;
        }

        /**
         * The month slot wins when set, so every constant but PREVIOUS_YEAR resolves to its month
         * date here. For M2 that date is two months back.
         */
        public Date getLastPeriod() {
            return previousMonth != null ? previousMonth : previousYear;
        }

        public Date getPreviousYear() {
            return previousYear;
        }

        public Date getPreviousMonth() {
            return previousMonth;
        }

        public Date getPrevious2Month() {
            return previous2Month;
        }
    }
}
