package org.cyberix.service.ereporting;

import java.util.Date;
import java.util.List;

import org.cyberix.model.admin.Seller;

/** The transactions of a seller over a period, aggregated, ready to be written. */
public class EreportingDocument {

    private final Seller seller;
    private final Date periodStart;
    private final Date periodEnd;
    private final List<TransactionsBucket> buckets;

    public EreportingDocument(Seller seller, Date periodStart, Date periodEnd, List<TransactionsBucket> buckets) {
        this.seller = seller;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.buckets = buckets;
    }

    public Seller getSeller() {
        return seller;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    /** @return the exclusive end of the period */
    public Date getPeriodEnd() {
        return periodEnd;
    }

    /** @return the buckets ordered by day, then category */
    public List<TransactionsBucket> getBuckets() {
        return buckets;
    }
}
