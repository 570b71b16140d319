package org.cyberix.model.ereporting;

import java.time.LocalDate;

/**
 * Length of the e-reporting periods of a VAT regime (periods of ten days: the 1st, 11th and 21st
 * of each month; monthly; every two months from January).
 */
public enum EreportingPeriodicityEnum {

    TEN_DAYS {
        @Override
        public LocalDate startOfPeriod(LocalDate day) {
            return day.withDayOfMonth(Math.min(day.getDayOfMonth() - 1, 20) / 10 * 10 + 1);
        }
    },
    MONTHLY {
        @Override
        public LocalDate startOfPeriod(LocalDate day) {
            return day.withDayOfMonth(1);
        }
    },
    BIMONTHLY {
        @Override
        public LocalDate startOfPeriod(LocalDate day) {
            return day.withDayOfMonth(1).withMonth((day.getMonthValue() - 1) / 2 * 2 + 1);
        }
    };

    /** First day of the period that holds the day. */
    public abstract LocalDate startOfPeriod(LocalDate day);
}
