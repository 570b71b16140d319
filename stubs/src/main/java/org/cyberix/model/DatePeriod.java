/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import java.io.Serializable;
import java.util.Date;

/** A period of dates; a null bound is open. */
public class DatePeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date from;
    private Date to;

    public DatePeriod() {
    }

    public DatePeriod(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    /** True when the date lies in [from, to). */
    public boolean isCorrespondsToPeriod(Date date) {
        return date != null && (from == null || !date.before(from)) && (to == null || date.before(to));
    }

    @Override
    public String toString() {
        return from + " - " + to;
    }
}
