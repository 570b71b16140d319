package org.cyberix.service.recognizerevenue;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;

/**
 * What the recognition of one invoice works on: the invoice and its lines, the billTo and period,
 * the record being filled, the running totals and the lookups already made.
 */
class RecognizeRevenueContext {

    final Invoice invoice;
    final List<InvoiceLine> invoiceLines;
    final String billTo;
    final Date periodStart;
    final Date periodEnd;

    boolean createNew;
    RecognizeRevenue currentRecognizeRevenue;
    double decoAmount;
    double billedAmount;

    final Set<Long> subscriptionsNeedingDecommissioned = new HashSet<>();
    final Map<Long, Subscription> subscriptionCache = new HashMap<>();
    final Map<String, Double> unitPriceCache = new HashMap<>();
    final Map<Long, Long> decommissionedTerminalsCache = new HashMap<>();
    /** Holds null for a subscription not recognised yet, so it must allow null values. */
    final Map<Long, Date> firstRecognizingDateCache = new HashMap<>();
    final Map<Long, Subscription> subscriptionsToUpdate = new LinkedHashMap<>();

    RecognizeRevenueContext(Invoice invoice, List<InvoiceLine> invoiceLines, String billTo, Date periodStart, Date periodEnd) {
        this.invoice = invoice;
        this.invoiceLines = invoiceLines;
        this.billTo = billTo;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }
}
