package org.cyberix.service.invoice;

import java.util.Date;

/**
 * The begin and end dates of a set of invoice lines.
 */
public class InvoiceLineDates {

    private final Date beginDate;
    private final Date endDate;

    public InvoiceLineDates(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
