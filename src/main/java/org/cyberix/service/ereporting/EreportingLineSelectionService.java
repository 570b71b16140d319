package org.cyberix.service.ereporting;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects reportable invoice lines for an E-reporting transmission: lines linked to an
 * invoice whose {@code InvoiceStatusEnum} is {@code VALIDATED}, belonging to billing
 * accounts whose {@code TaxablePersonStatusEnum} resolves to {@code NON_TAXABLE_PERSON}.
 * The status is resolved through
 * {@link org.cyberix.service.billing.impl.BillingAccountService#getTaxablePersonStatus}.
 *
 * <p>The query is a typed {@code TypedQuery} kept inside this service.
 */
@Stateless
public class EreportingLineSelectionService {

    private static final Logger log = LoggerFactory.getLogger(EreportingLineSelectionService.class);

    @Inject
    private BillingAccountService billingAccountService;

    /**
     * Select reportable lines for a seller in the given period.
     *
     * @param seller       the seller to report for
     * @param periodStart  inclusive period start
     * @param periodEnd    exclusive period end
     * @return list of reportable invoice lines (caller's perspective: lines belonging to
     *         NON_TAXABLE_PERSON billing accounts with VALIDATED invoices in the period)
     */
    public List<InvoiceLine> selectReportableLines(Seller seller, Date periodStart, Date periodEnd) {
        // Missing arguments are logged and yield an empty mutable list rather than an exception,
        // so callers cannot tell "nothing to report" from "bad call" by the result alone.
        if (seller == null || periodStart == null || periodEnd == null) {
            log.warn("selectReportableLines called with null parameter: seller={}, periodStart={}, periodEnd={}",
                    seller != null ? seller.getCode() : null, periodStart, periodEnd);
            return new ArrayList<>();
        }

        log.debug("Selecting reportable lines for seller={}, period=[{}, {})",
                seller.getCode(), periodStart, periodEnd);

        // Step 1: Query invoice lines with VALIDATED invoices in the period for this seller
        TypedQuery<InvoiceLine> query = billingAccountService.getEntityManager()
                .createQuery("select il from InvoiceLine il "
                                + "where il.seller = :seller "
                                + "and il.invoice.status = :status "
                                + "and il.valueDate >= :periodStart "
                                + "and il.valueDate < :periodEnd "
                                + "order by il.valueDate, il.id",
                        InvoiceLine.class)
                .setParameter("seller", seller)
                .setParameter("status", InvoiceStatusEnum.VALIDATED)
                .setParameter("periodStart", periodStart)
                .setParameter("periodEnd", periodEnd);

        // The period is half-open: a line valued exactly at periodEnd falls into the next period,
        // not this one. The result is ordered by valueDate then id, and the filtering below keeps
        // that order.
        List<InvoiceLine> allLines = query.getResultList();
        log.debug("Found {} invoice lines with VALIDATED invoices in period [{}, {})",
                allLines.size(), periodStart, periodEnd);

        // Step 2: Filter by billing account taxable person status
        // Cache the status per billing account to avoid repeated lookups for lines of the same account
        Map<Long, TaxablePersonStatusEnum> taxableStatusCache = new HashMap<>();
        List<InvoiceLine> reportableLines = new ArrayList<>();

        for (InvoiceLine line : allLines) {
            BillingAccount ba = line.getBillingAccount();
            // A line without a billing account has no taxable status to check and is dropped.
            if (ba == null) {
                log.warn("InvoiceLine id={} has no billing account; excluding from e-reporting", line.getId());
                continue;
            }

            // If the status lookup returns null, computeIfAbsent stores nothing, so the lookup
            // runs again for each line of that account.
            TaxablePersonStatusEnum status = taxableStatusCache.computeIfAbsent(ba.getId(),
                    id -> billingAccountService.getTaxablePersonStatus(ba));

            // Any other status, including null, excludes the line.
            if (status == TaxablePersonStatusEnum.NON_TAXABLE_PERSON) {
                reportableLines.add(line);
            } else {
                log.trace("InvoiceLine id={} excluded: BA id={} has taxable person status={} (not NON_TAXABLE_PERSON)",
                        line.getId(), ba.getId(), status);
            }
        }

        log.debug("Selected {} reportable lines for seller={} after taxable-person-status filtering",
                reportableLines.size(), seller.getCode());

        return reportableLines;
    }
}
