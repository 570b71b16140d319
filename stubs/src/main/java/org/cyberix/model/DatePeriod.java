/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** A period of dates; a null bound is open. Embedded in entities as valid_from / valid_to. */
@Embeddable
public class DatePeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_from")
    private Date from;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_to")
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

    /**
     * With strictMatch, true when the given period lies within this one; otherwise true when the two
     * overlap ([from, to) each; a period reduced to one date is taken as that date).
     */
    public boolean isCorrespondsToPeriod(DatePeriod period, boolean strictMatch) {
        Date start = period.getFrom();
        Date end = period.getTo();
        if (strictMatch) {
            return (from == null || (start != null && !start.before(from))) && (to == null || (end != null && !end.after(to)));
        }
        if (start != null && start.equals(end)) {
            return isCorrespondsToPeriod(start);
        }
        return (to == null || start == null || start.before(to)) && (from == null || end == null || from.before(end));
    }

    @Override
    public String toString() {
        return from + " - " + to;
    }
}
