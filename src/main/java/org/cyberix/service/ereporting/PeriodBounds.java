package org.cyberix.service.ereporting;

import java.util.Date;

/** Bounds of a reporting period: start included, end excluded. */
public class PeriodBounds {

    private final Date start;
    private final Date end;

    public PeriodBounds(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    /** @return the first instant after the period */
    public Date getEnd() {
        return end;
    }
}
