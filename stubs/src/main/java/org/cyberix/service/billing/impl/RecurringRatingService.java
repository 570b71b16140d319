/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.model.billing.RecurringChargeInstance;

/** Recurring charges, rated by calendar month. */
@Stateless
public class RecurringRatingService {

    public boolean isApplyInAdvance(RecurringChargeInstance chargeInstance) {
        return Boolean.TRUE.equals(chargeInstance.getApplyInAdvance());
    }

    /** End of the monthly period holding the date: the first day of the next month (system zone). */
    public Date getRecurringPeriodEndDate(RecurringChargeInstance chargeInstance, Date date) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.withDayOfMonth(1).plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
