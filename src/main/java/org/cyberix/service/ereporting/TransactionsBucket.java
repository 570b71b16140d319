package org.cyberix.service.ereporting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;

/** The transactions of one day and category, split by VAT rate and debit option. */
public class TransactionsBucket {

    private final Date day;
    private final EreportingCategoryCodeEnum categoryCode;
    private final List<RateBucket> rateBuckets = new ArrayList<>();

    public TransactionsBucket(Date day, EreportingCategoryCodeEnum categoryCode) {
        this.day = day;
        this.categoryCode = categoryCode;
    }

    public Date getDay() {
        return day;
    }

    public EreportingCategoryCodeEnum getCategoryCode() {
        return categoryCode;
    }

    public List<RateBucket> getRateBuckets() {
        return rateBuckets;
    }

    /** The rate bucket of this rate and debit option, added when there is none yet. */
    RateBucket rateBucket(BigDecimal vatRate, boolean debitOption) {
        for (RateBucket rateBucket : rateBuckets) {
            if (rateBucket.getVatRate().compareTo(vatRate) == 0 && rateBucket.isDebitOption() == debitOption) {
                return rateBucket;
            }
        }
        RateBucket rateBucket = new RateBucket(vatRate, debitOption);
        rateBuckets.add(rateBucket);
        return rateBucket;
    }
}
