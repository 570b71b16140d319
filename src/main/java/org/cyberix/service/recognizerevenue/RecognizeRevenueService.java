/*
 * Recognizes revenue for each bill-to and period (the period end is keyed by getEndDateOfPeriodV2
 * and stamped on invoices as yyyy-MM), keeping one RecognizeRevenue row per bill-to and period and
 * chaining each row to the one before it. The single-argument processRecognizeRevenue runs a fixed
 * pipeline over one invoice, and its steps share a RecognizeRevenueContext holding the invoice,
 * filtered lines, bill-to, period bounds, caches and running totals. Unit prices come from
 * service-instance attributes and are multiplied by billed quantities and by decommissioned
 * terminal counts, while each subscription's remaining amount is kept in a custom field. A second
 * entry point applies new-order events from a semicolon string, and native queries list sent
 * invoices not yet stamped with a bill-to and period. alignRecognizeRevenue re-chains an existing
 * row to a given previous row.
 */
package org.cyberix.service.recognizerevenue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.dto.Constantes;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.AttributeValue;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.invoice.InvoiceLineDates;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * Stateless persistence service for RecognizeRevenue rows, which hold per bill-to and per period
 * amounts (opening, new order, new-order event, decommissioned, billed, closing) plus a link to
 * the previous period's row.
 */
@Stateless
public class RecognizeRevenueService extends PersistenceService<RecognizeRevenue> {

    /**
     * Both named queries are bound with BILL_TO and PERIOD, and the period value passed is always
     * a normalized period end date.
     */
    public static final String RECOGNIZE_REVENUE_BY_BILL_TO_AND_PERIOD = "RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod";
    public static final String PREVIOUS_RECOGNIZE_REVENUE_BY_BILL_TO_AND_PERIOD = "RecognizeRevenue.getPreviousRecognizeRevenueByBillToAndPeriod";
    public static final String BILL_TO = "billTo";
    public static final String PERIOD = "period";

    @Inject
    BillingRunServiceIngenico billingRunServiceIngenico;

    @Inject
    TerminalService terminalService;

    @Inject
    SubscriptionService subscriptionService;

    @Inject
    SubscriptionServiceIngenico subscriptionServiceIngenico;

    @Inject
    InvoiceService invoiceService;

    @Inject
    private RecognizeRevenueEventService recognizeRevenueEventService;

    @Inject
    BillingAccountService billingAccountService;

    /**
     * Looks up the row for billTo in the period containing the given date. Because the date is
     * first moved to its period end, any date inside the same period finds the same row. Returns
     * null when nothing matches.
     */
    public RecognizeRevenue getRecognizeRevenueByBillToAndPeriod(String billTo, java.util.Date period) {
        try {
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(period));
            // setMaxResults(1) with getResultList yields an empty list instead of throwing, so the
            // empty check below is what handles no match.
            final List<RecognizeRevenue> list = getEntityManager()
                    .createNamedQuery(RECOGNIZE_REVENUE_BY_BILL_TO_AND_PERIOD)
                    .setParameter(BILL_TO, billTo)
                    .setParameter(PERIOD, periodEndDate)
                    .setMaxResults(1).getResultList();
            if (list.isEmpty()) {
                return null;
            } else {
                return list.get(0);
            }
        } catch (NoResultException nre) {
            return null;
        }
    }

    /**
     * Same normalization and single-row limit as getRecognizeRevenueByBillToAndPeriod, but uses
     * the previous-period named query. Which row counts as previous is decided by that query. Null
     * when none matches.
     */
    public RecognizeRevenue getPreviousRecognizeRevenueByBillToAndPeriod(String billTo, java.util.Date period) {
        try {
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(period));
            final List<RecognizeRevenue> list = getEntityManager()
                    .createNamedQuery(PREVIOUS_RECOGNIZE_REVENUE_BY_BILL_TO_AND_PERIOD)
                    .setParameter(BILL_TO, billTo)
                    .setParameter(PERIOD, periodEndDate)
                    .setMaxResults(1).getResultList();
            if (list.isEmpty()) {
                return null;
            } else {
                return list.get(0);
            }
        } catch (NoResultException nre) {
            return null;
        }
    }

    public void updateRevenueRecognition(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto, Long oldQuantity) {
    }

    /**
     * The steps must run in this order because each one reads what the earlier ones put into ctx.
     * Validation fills the lines, bill-to and period. Resolution sets the current row and
     * createNew. The scan fills subscriptionsNeedingDecommissioned, which the prefetch and
     * accumulation rely on. Accumulation sets the totals that the persist step adds to the row.
     */
    public void processRecognizeRevenue(Long invoiceId) throws IngenicoBusinessException {
        log.debug("recognizeRevenue processRecognizeRevenue");
        RecognizeRevenueContext ctx = loadAndValidateInvoice(invoiceId);
        resolveOrCreateRecognizeRevenue(ctx);
        // Only subscriptions recorded here are processed later, so a subscription whose
        // transactions all have a zero unit price adds nothing and keeps its custom fields.
        findSubscriptionsWithNonZeroUnitPrice(ctx);
        // Must run after the scan above, since it fetches counts only for the subscriptions that
        // the scan recorded.
        prefetchDecommissionedTerminals(ctx);
        accumulateAmountsFromInvoiceLines(ctx);
        persistRecognizeRevenueResults(ctx);
    }

    /**
     * The earlier form, for a billTo given by the caller: the period is the one of the first non-zero
     * rated transaction's end date, and unless the billTo has a new-order event, each subscription's
     * initial remaining amount is added as a new order.
     */
    public void processRecognizeRevenue(Long invoiceId, String billTo, Boolean isRecognizeRevenueEvent) throws IngenicoBusinessException {
        log.debug("recognizeRevenue processRecognizeRevenue");
        // Here billTo is supplied by the caller rather than read from the billing account, and the
        // period comes from a rated transaction's end date rather than from line validity.
        Invoice invoice = invoiceService.findById(invoiceId);
        if (invoice == null) {
            throw new InvalidParameterException("invoice can't be null");
        }
        // compareTo is used instead of equals, so an amount of 0.00 at any scale counts as zero
        // and its line is dropped.
        List<InvoiceLine> invoiceLines = invoice.getInvoiceLines().stream().filter(il -> il.getAmountWithoutTax() != null).filter(il -> il.getAmountWithoutTax().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());

        // find one invoiceDate
        Date invoiceDate = invoiceLines.stream().flatMap(il -> il.getRatedTransactions().stream()).filter(rt -> rt.getAmountWithoutTax().compareTo(BigDecimal.ZERO) != 0 && rt.getEndDate() != null).findFirst().orElseThrow().getEndDate();
        if (invoiceDate == null) {
            String message = "invoiceDate not found " + invoiceId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        } else {
            log.debug("invoiceDate(inv->il->rt) {}", invoiceDate);
        }
        // Both bounds come from the end date of the first non-zero rated transaction found. The
        // end bound is the value that rows are keyed on.
        Date invoicePeriodStartDate = DateUtils.toDate(DateUtils.getStartDateOfPeriodV2(invoiceDate));
        Date invoicePeriodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(invoiceDate));
        // Both lookups use the same normalized period end. The previous row's closing seeds the
        // opening of a row created below.
        RecognizeRevenue previousRecognizeRevenue = getPreviousRecognizeRevenueByBillToAndPeriod(billTo, invoicePeriodEndDate);
        RecognizeRevenue currentRecognizeRevenue = getRecognizeRevenueByBillToAndPeriod(billTo, invoicePeriodEndDate);
        boolean bCreateNew = false;
        if (currentRecognizeRevenue == null) {
            log.debug("create new recognizeRevenue {} {}", billTo, invoicePeriodEndDate);
            // A new row opens at the previous closing, or at 0 when there is none. Its other
            // amounts start at zero, and the previous link passed here is null because it is set
            // just after.
            currentRecognizeRevenue = new RecognizeRevenue(invoicePeriodEndDate, billTo, previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D, 0D, 0D, 0D, 0D, 0D, null);
            bCreateNew = true;
        }
        if (previousRecognizeRevenue != null) {
            currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
        }

        // calculate billedAmount & decommissioned Amount
        double billedAmount = 0D;
        double decoAmount = 0D;
        // decoAmount and billedAmount are running totals over all lines. Each line's own share is
        // found by comparing against the snapshots taken before its transactions are processed.
        for (InvoiceLine invoiceLine : invoiceLines) {
            if (invoiceLine.getSubscription() == null) {
                log.warn("invoiceLine without subscription {}",invoiceLine);
                continue;
            }

            // The subscription is reloaded by id, so custom field reads and writes and the update
            // below act on the loaded entity.
            Subscription subscription = subscriptionService.findById(invoiceLine.getSubscription().getId());
            log.debug("subscription {}",subscription);
            Date firstRecognizingDateForSubscription = (Date) customFieldInstanceService.getCFValue(subscription, "CF_SUB_FIRST_RECOGNIZING_DATE");
            //calculate CFRemaining(REMAINING_OPENING_OF_THE_PERIOD -billedTotal-decommissionedTotal) for subscription
            //add values in recognizeRevenue NewOrder,Decommissions,Bilinng-> changes in Revenue Recognition

            log.debug("{} {}", "CF_SUB_FIRST_RECOGNIZING_DATE",firstRecognizingDateForSubscription);
            Double subscriptionInitialAmount = 0D;
            // The stored remaining amount is read only once the subscription has a first
            // recognizing date. Otherwise it is null, and the remaining amount computed below
            // starts from subscriptionInitialAmount.
            Double subscriptionRemainingAmount = firstRecognizingDateForSubscription != null ? (Double) customFieldInstanceService.getCFValue(subscription, "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD") : null;
            double decoAmountBeforeLine = decoAmount;
            double billedAmountBeforeLine = billedAmount;
            for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions().stream().filter(rt -> rt.getAmountWithoutTax().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList())) {
                String attributeCode = ratedTransaction.getParameter1();
                // When parameter1 is blank on offer "000", the attribute code falls back to
                // "ZA01". Without a code the unit price stays 0 and the transaction adds nothing.
                if (StringUtils.isBlank(attributeCode) && "000".equals(subscription.getOffer().getCode())) {
                    attributeCode = "ZA01";
                }
                log.debug("attributeCode {}", attributeCode);
                Double unitPrice = 0D;
                if (!StringUtils.isBlank(attributeCode)) {
                    String tmpAttributeCode = attributeCode;
                    // The unit price is the double value of the first attribute instance on the
                    // transaction's service instance whose attribute code matches, or 0 when none
                    // matches.
                    unitPrice = ratedTransaction.getServiceInstance().getAttributeInstances().stream().filter(ai -> ai.getAttribute().getCode().equals(tmpAttributeCode)).map(AttributeValue::getDoubleValue).findFirst().orElse(0D);
                }
                log.debug("unitPrice {}", unitPrice);
                // Transactions with a zero unit price are skipped entirely. They add no
                // decommissioned or billed amount and do not trigger first recognition.
                if (unitPrice != 0D) {
                    // decommissioned amount calculation
                    decoAmount += terminalService.getDecommissionedTerminalsNumber(subscription, invoicePeriodStartDate, invoicePeriodEndDate) * unitPrice;
                    log.debug("decoAmount {}", decoAmount);
                    // billed amount calculation
                    billedAmount += ratedTransaction.getQuantity().doubleValue() * unitPrice;

                    log.debug("billedAmount {}", billedAmount);
                    // newOrder calculation
                    if (firstRecognizingDateForSubscription == null) {
                        log.debug("subscription first Recognized");
                        firstRecognizingDateForSubscription = invoicePeriodEndDate;
                        customFieldInstanceService.setCFValue(subscription, "CF_SUB_FIRST_RECOGNIZING_DATE", invoicePeriodEndDate);

                        Long cfDurationRemaining = subscriptionServiceIngenico.getSubscriptionRemainingDurationElseDefault(subscription);
                        log.debug("cfDurationRemaining {}", cfDurationRemaining);
                        Double cfValueRemaining = (Double) customFieldInstanceService.getCFValue(subscription, "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD");
                        log.debug("cfValueRemaining {}", cfValueRemaining);
                        // A stored remaining amount takes priority. The computed initial remaining
                        // amount is used only when the custom field is empty.
                        if (cfValueRemaining == null) {
                            // initial remaining amount of the subscription
                            subscriptionInitialAmount = subscriptionServiceIngenico.getSubscriptionInitialRemainingAmount(subscription);
                            log.debug("subscriptionInitialAmount initial {}", subscriptionInitialAmount);
                        } else {
                            log.debug("subscription already Recognized");
                            subscriptionInitialAmount = cfValueRemaining;
                        }
                    }
                }
            }
            // subscriptionInitialAmount is non-zero only when first recognition happened on this
            // line, so only newly recognized subscriptions feed the new order. The flag suppresses
            // this when the caller handles new orders through events.
            if (!isRecognizeRevenueEvent) {
                currentRecognizeRevenue.addNewOrder(subscriptionInitialAmount);
            }
            // The remaining amount is the stored remaining, or the initial amount on first recognition,
            // minus this line's decommissioned minus billed. For example, 1000.0 - 30.0 - 40.0 stores 930.0.
            subscription.setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", ((subscriptionRemainingAmount != null ? subscriptionRemainingAmount : subscriptionInitialAmount) - (decoAmount - decoAmountBeforeLine) - (billedAmount - billedAmountBeforeLine)));
            // The subscription is saved once per invoice line, so a subscription that appears on
            // several lines is updated several times.
            subscriptionService.updateNoCheck(subscription);
        }
        // Totals are added to the row once, after all lines, and setClosing then recomputes the
        // closing from the row's amounts.
        currentRecognizeRevenue.addDecommissioned(decoAmount);
        currentRecognizeRevenue.addBilled(billedAmount);
        currentRecognizeRevenue.setClosing();

        if (bCreateNew) {
            create(currentRecognizeRevenue);
        } else {
            update(currentRecognizeRevenue);
        }
        // Stamping the bill-to and yyyy-MM period on the invoice makes the native queries below
        // stop returning it, because they require both custom fields to be null.
        invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO.toString(), billTo);
        invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD.toString(), DateUtils.formatDateWithPattern(invoicePeriodEndDate, "yyyy-MM"));
        invoiceService.updateNoCheck(invoice);
    }

    /**
     * Rejects an unknown invoice and an invoice with no non-zero lines. The bill-to is read from
     * the custom field of the first filtered line's billing account; the accounts of the other
     * lines are not read.
     */
    private RecognizeRevenueContext loadAndValidateInvoice(Long invoiceId) throws IngenicoBusinessException {
        final Invoice invoice = invoiceService.findById(invoiceId);
        if (invoice == null) {
            throw new InvalidParameterException("invoice can't be null");
        }

        final List<InvoiceLine> invoiceLines = invoice.getInvoiceLines()
                .stream()
                .filter(il -> il.getAmountWithoutTax() != null)
                .filter(il -> il.getAmountWithoutTax().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());

        if (invoiceLines.isEmpty()) {
            String message = "invoiceLine not found for invoiceId: " + invoiceId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        }

        // The account is reloaded by id before its custom field is read.
        BillingAccount billingAccount = billingAccountService.findById(invoiceLines.get(0).getBillingAccount().getId());
        final String billTo = (String) customFieldInstanceService.getCFValue(billingAccount, Constantes.CF_BA.CF_BA_BILL_TO.toString());

        InvoiceLineDates invoiceLineDates = resolveInvoiceLineDates(invoiceLines, invoiceId);
        final Date invoicePeriodStartDate = invoiceLineDates.getBeginDate();
        // The start is kept exactly as resolved, while the end is moved to the end of its period,
        // which is also the key used for the row lookup.
        final Date invoicePeriodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(invoiceLineDates.getEndDate()));
        log.debug("invoiceLine Date(inv->il) {}", invoiceLineDates.getEndDate());

        return new RecognizeRevenueContext(invoice, invoiceLines, billTo, invoicePeriodStartDate, invoicePeriodEndDate);
    }

    /**
     * Finds the earliest validity start and the latest validity end across the lines. Value dates
     * fill in only a missing end. For example, one line valid from A to B and another valid from C
     * (earlier than A) with no end give begin C and end B.
     */
    private InvoiceLineDates resolveInvoiceLineDates(List<InvoiceLine> invoiceLines, Long invoiceId)
            throws IngenicoBusinessException {
        Date invoiceLineBeginDate = null;
        Date invoiceLineEndDate = null;
        Date maxValueDate = null;

        try {
            for (InvoiceLine il : invoiceLines) {
                DatePeriod validity = il.getValidity();
                if (validity != null) {
                    Date from = validity.getFrom();
                    if (from != null && (invoiceLineBeginDate == null || from.before(invoiceLineBeginDate))) {
                        invoiceLineBeginDate = from;
                    }
                    Date to = validity.getTo();
                    if (to != null && (invoiceLineEndDate == null || to.after(invoiceLineEndDate))) {
                        invoiceLineEndDate = to;
                    }
                }

                Date valueDate = il.getValueDate();
                // The latest value date is tracked on every line but used only when no line has a
                // validity end.
                if (valueDate != null && (maxValueDate == null || valueDate.after(maxValueDate))) {
                    maxValueDate = valueDate;
                }
            }

            if (invoiceLineEndDate == null) {
                invoiceLineEndDate = maxValueDate;
            }
        } catch (Exception e) {
            // Date resolution failure handled below.
        }

        // Only a validity start can fill the begin date, so lines that carry just value dates fail
        // here.
        if (invoiceLineBeginDate == null) {
            String message = "invoiceLine Value Date not found for invoiceId: " + invoiceId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        }

        if (invoiceLineEndDate == null) {
            String message = "invoiceLine End Date not found for invoiceId: " + invoiceId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        }

        return new InvoiceLineDates(invoiceLineBeginDate, invoiceLineEndDate);
    }

    /**
     * Picks the current and previous rows from a single query returning up to two rows, treating
     * the first row as the latest. If no row exists for this exact period, a new one is prepared
     * and marked for creation.
     */
    private void resolveOrCreateRecognizeRevenue(RecognizeRevenueContext ctx) {
        List<RecognizeRevenue> lastTwo = loadLastTwoRecognizeRevenues(ctx.billTo, ctx.periodEnd);
        RecognizeRevenue currentRecognizeRevenue = null;
        RecognizeRevenue previousRecognizeRevenue = null;
        if (!lastTwo.isEmpty()) {
            RecognizeRevenue first = lastTwo.get(0);
            // Exact Date equality is required. This holds when the stored period was produced by
            // the same end-of-period normalization.
            if (ctx.periodEnd.equals(first.getPeriod())) {
                currentRecognizeRevenue = first;
                previousRecognizeRevenue = lastTwo.size() > 1 ? lastTwo.get(1) : null;
            } else {
                previousRecognizeRevenue = first;
            }
        }

        if (currentRecognizeRevenue == null) {
            log.debug("create new recognizeRevenue {} {}", ctx.billTo, ctx.periodEnd);
            currentRecognizeRevenue = new RecognizeRevenue(ctx.periodEnd, ctx.billTo,
                    previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D, 0D,
                    0.0, 0.0, 0.0, 0.0, null);
            ctx.createNew = true;
        }

        // The previous row is linked even when the current row already existed, so an existing row
        // is re-chained to the latest earlier row on each run.
        if (previousRecognizeRevenue != null) {
            currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
        }

        ctx.currentRecognizeRevenue = currentRecognizeRevenue;
    }

    /**
     * First pass over the lines. It records each subscription that has at least one non-zero
     * transaction with a non-zero unit price, and it fills the subscription and unit-price caches
     * that the second pass reuses.
     */
    private void findSubscriptionsWithNonZeroUnitPrice(RecognizeRevenueContext ctx) {
        for (InvoiceLine invoiceLine : ctx.invoiceLines) {
            // Lines without a subscription, and subscriptions already recorded, are skipped, so
            // each subscription is scanned only until its first priced transaction.
            if (invoiceLine.getSubscription() == null || ctx.subscriptionsNeedingDecommissioned.contains(invoiceLine.getSubscription().getId())) {
                continue;
            }

            Long subscriptionId = invoiceLine.getSubscription().getId();
            Subscription subscription = ctx.subscriptionCache.computeIfAbsent(subscriptionId, subscriptionService::findById);

            for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions()) {
                if (ratedTransaction.getAmountWithoutTax().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                Double unitPrice = resolveUnitPrice(subscription, ratedTransaction, ctx.unitPriceCache);
                if (unitPrice != 0D) {
                    ctx.subscriptionsNeedingDecommissioned.add(subscriptionId);
                    // One priced transaction is enough to mark the subscription, so the remaining
                    // transactions of this line are not checked.
                    break;
                }
            }
        }
    }

    /**
     * Replaces per-subscription terminal lookups with a single batch call over the recorded
     * subscriptions. Nothing is fetched when none were recorded.
     */
    private void prefetchDecommissionedTerminals(RecognizeRevenueContext ctx) {
        if (ctx.subscriptionsNeedingDecommissioned.isEmpty()) {
            return;
        }

        Map<Long, Long> decommissionedBatch = terminalService.getDecommissionedTerminalsNumberBatch(
                ctx.subscriptionsNeedingDecommissioned,
                ctx.periodStart,
                ctx.periodEnd
        );

        for (Long subscriptionId : ctx.subscriptionsNeedingDecommissioned) {
            // Every recorded id gets an entry, defaulting to 0 when the batch result is null or
            // lacks that id. For example, a result holding only id 7 gives ids 7 and 9 the values
            // found and 0.
            Long value = decommissionedBatch != null ? decommissionedBatch.getOrDefault(subscriptionId, 0L) : 0L;
            ctx.decommissionedTerminalsCache.put(subscriptionId, value);
        }
    }

    /**
     * Second pass. It accumulates the totals line by line, then saves each touched subscription
     * once, because subscriptionsToUpdate is keyed by id.
     */
    private void accumulateAmountsFromInvoiceLines(RecognizeRevenueContext ctx) {
        for (InvoiceLine invoiceLine : ctx.invoiceLines) {
            processInvoiceLine(ctx, invoiceLine);
        }

        for (Subscription subscription : ctx.subscriptionsToUpdate.values()) {
            subscriptionService.updateNoCheck(subscription);
        }
    }

    /**
     * Processes one line of a recorded subscription. The first recognizing date is cached per
     * subscription, so a date set while handling an earlier line is seen on later lines without
     * reading the custom field again.
     */
    private void processInvoiceLine(RecognizeRevenueContext ctx, InvoiceLine invoiceLine) {
        if (invoiceLine.getSubscription() == null) {
            log.warn("invoiceLine without subscription {}", invoiceLine);
            return;
        }

        Long subscriptionId = invoiceLine.getSubscription().getId();
        // Subscriptions with no priced transaction were not recorded in the first pass and are
        // left untouched.
        if (!ctx.subscriptionsNeedingDecommissioned.contains(subscriptionId)) {
            return;
        }

        Subscription subscription = ctx.subscriptionCache.computeIfAbsent(subscriptionId, subscriptionService::findById);
        Date cfSubFirstRecognizingDate;
        if (ctx.firstRecognizingDateCache.containsKey(subscriptionId)) {
            cfSubFirstRecognizingDate = ctx.firstRecognizingDateCache.get(subscriptionId);
        } else {
            cfSubFirstRecognizingDate = (Date) customFieldInstanceService.getCFValue(subscription, "CF_SUB_FIRST_RECOGNIZING_DATE");
            ctx.firstRecognizingDateCache.put(subscriptionId, cfSubFirstRecognizingDate);
        }
        log.debug("{} {}", "CF_SUB_FIRST_RECOGNIZING_DATE", cfSubFirstRecognizingDate);

        // The stored remaining amount starts the line. processRatedTransaction replaces it only
        // when it is null and the subscription is recognized for the first time.
        Double subscriptionInitialAmount = (Double) customFieldInstanceService.getCFValue(subscription,
                "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD");
        double decoAmountBeforeLine = ctx.decoAmount;
        double billedAmountBeforeLine = ctx.billedAmount;

        // The amount returned by each transaction is passed into the next one, so a value computed
        // on first recognition carries through the rest of the line.
        for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions()) {
            subscriptionInitialAmount = processRatedTransaction(ctx, subscription, subscriptionId, ratedTransaction,
                    cfSubFirstRecognizingDate, subscriptionInitialAmount);
            // pick up a first recognizing date set by the previous rated transaction
            if (ctx.firstRecognizingDateCache.containsKey(subscriptionId)) {
                cfSubFirstRecognizingDate = ctx.firstRecognizingDateCache.get(subscriptionId);
            }
        }

        // Only what this line added to the running totals ctx.decoAmount and ctx.billedAmount is
        // subtracted. For example, an opening of 1000 with 2
        // decommissioned terminals at 10 and a quantity of 5 at 10 gives 1000 - 20 - 50 = 930.
        double safeInitialAmount = subscriptionInitialAmount != null ? subscriptionInitialAmount : 0D;
        // A null amount counts as 0, so the stored value is just the negated line share. For
        // example, 20 decommissioned plus 50 billed stores -70.
        subscription.setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD",
                safeInitialAmount - (ctx.decoAmount - decoAmountBeforeLine) - (ctx.billedAmount - billedAmountBeforeLine));

        // Saving is deferred to accumulateAmountsFromInvoiceLines, which updates each cached
        // subscription once.
        ctx.subscriptionsToUpdate.put(subscriptionId, subscription);
    }

    /**
     * Returns the amount to carry forward. The amount is unchanged for zero-amount or zero-priced
     * transactions, and also unchanged once the subscription has a first recognizing date. On
     * first recognition it stamps the period end as that date and, when no stored remaining amount
     * exists, computes the initial remaining amount.
     */
    private Double processRatedTransaction(RecognizeRevenueContext ctx, Subscription subscription, Long subscriptionId,
            RatedTransaction ratedTransaction, Date cfSubFirstRecognizingDate, Double subscriptionInitialAmount) {
        if (ratedTransaction.getAmountWithoutTax().compareTo(BigDecimal.ZERO) == 0) {
            return subscriptionInitialAmount;
        }

        Double unitPrice = resolveUnitPrice(subscription, ratedTransaction, ctx.unitPriceCache);
        log.debug("the unit price from attribute is {}", unitPrice);

        if (unitPrice == 0D) {
            return subscriptionInitialAmount;
        }

        // Normally served from the prefetched cache. The single lookup runs only for a
        // subscription without an entry.
        Long decommissionedTerminalsNumber = ctx.decommissionedTerminalsCache.computeIfAbsent(
                subscriptionId,
                key -> terminalService.getDecommissionedTerminalsNumber(subscription, ctx.periodStart, ctx.periodEnd)
        );

        // The count is multiplied by the unit price for each priced transaction. For example, 2
        // terminals at 10.0 add 20.0 to the decommissioned total.
        ctx.decoAmount += decommissionedTerminalsNumber * unitPrice;
        // For example, quantity 5 at a unit price of 10.0 adds 50.0 to the billed total.
        ctx.billedAmount += ratedTransaction.getQuantity().doubleValue() * unitPrice;
        log.debug("decoAmount {} and billedAmount {}", ctx.decoAmount, ctx.billedAmount);

        if (cfSubFirstRecognizingDate != null) {
            return subscriptionInitialAmount;
        }

        log.debug("subscription first Recognized");
        Date firstRecognizingDate = ctx.periodEnd;
        ctx.firstRecognizingDateCache.put(subscriptionId, firstRecognizingDate);
        // Caching the date before returning lets processInvoiceLine pass it to the line's later
        // transactions, so first recognition is not repeated.
        customFieldInstanceService.setCFValue(subscription, "CF_SUB_FIRST_RECOGNIZING_DATE", ctx.periodEnd);

        // An existing stored remaining amount is kept. The initial amount is computed only when
        // the field was empty.
        if (subscriptionInitialAmount == null) {
            subscriptionInitialAmount = subscriptionServiceIngenico.getSubscriptionInitialRemainingAmount(subscription);
            log.debug("subscriptionInitialAmount initial {}", subscriptionInitialAmount);
        }

        return subscriptionInitialAmount;
    }

    /**
     * Adds the accumulated totals to the row, recomputes its closing, creates or updates it as the
     * createNew flag decides, and then stamps the invoice so the unrecognized-invoice queries stop
     * returning it.
     */
    private void persistRecognizeRevenueResults(RecognizeRevenueContext ctx) {
        ctx.currentRecognizeRevenue.addDecommissioned(ctx.decoAmount);
        ctx.currentRecognizeRevenue.addBilled(ctx.billedAmount);
        ctx.currentRecognizeRevenue.setClosing();

        if (ctx.createNew) {
            create(ctx.currentRecognizeRevenue);
        } else {
            update(ctx.currentRecognizeRevenue);
        }

        ctx.invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO.toString(), ctx.billTo);
        ctx.invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD.toString(), DateUtils.formatDateWithPattern(ctx.periodEnd, "yyyy-MM"));
        invoiceService.updateNoCheck(ctx.invoice);
    }

    /**
     * The key joins the service instance id and the attribute code with "|". For example, id 42
     * and "ZA01" give "42|ZA01". A null instance or null code shows as "null" in the key, and such
     * keys still share a cache entry.
     */
    private String getUnitPriceCacheKey(ServiceInstance serviceInstance, String attributeCode) {
        Long serviceInstanceId = serviceInstance != null ? serviceInstance.getId() : null;
        return serviceInstanceId + "|" + attributeCode;
    }

    /**
     * Applies the same "ZA01" fallback as the older path, but the price comes from
     * getServiceInstanceUnitPriceFromAttribute and is cached per service instance and attribute
     * code for the whole invoice run.
     */
    private Double resolveUnitPrice(Subscription subscription, RatedTransaction ratedTransaction, Map<String, Double> unitPriceCache) {
        String attributeCode = ratedTransaction.getParameter1();
        if (StringUtils.isBlank(attributeCode) && "000".equals(subscription.getOffer().getCode())) {
            attributeCode = "ZA01";
        }

        final String unitPriceAttributeCode = attributeCode;
        String unitPriceKey = getUnitPriceCacheKey(ratedTransaction.getServiceInstance(), attributeCode);
        return unitPriceCache.computeIfAbsent(
                unitPriceKey,
                key -> subscriptionServiceIngenico.getServiceInstanceUnitPriceFromAttribute(ratedTransaction.getServiceInstance(), unitPriceAttributeCode)
        );
    }

    /**
     * Returns at most two rows for the bill-to up to the given period end, in the order defined by
     * the named query. resolveOrCreateRecognizeRevenue relies on the latest row coming first.
     */
    List<RecognizeRevenue> loadLastTwoRecognizeRevenues(String billTo, Date periodEndDate) {
        try {
            return getEntityManager()
                    .createNamedQuery("RecognizeRevenue.getLastTwoByBillToUpToPeriod")
                    .setParameter(BILL_TO, billTo)
                    .setParameter(PERIOD, periodEndDate)
                    .setMaxResults(2)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the distinct bill-to strings that have a sent, unstamped invoice with a positive
     * line amount.
     */
    public List<String> findBillTosWithInvoiceStatusSentAndNotRecognized() {
        try {
            return getEntityManager()
                    .createNativeQuery(FIND_BILLTOS_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Parses "period;date;billTo;amount". The date is read with DateUtils.DATE_PATTERN, the amount
     * with Double.parseDouble, and fields after the fourth are ignored. For example, an amount
     * field of "250.5" records a new-order event of 250.5.
     */
    public RecognizeRevenue createOrUpdateFromEvent(String eventChain) throws IngenicoBusinessException {
        log.debug("recognizeRevenueService createOrUpdate {}", eventChain);
        if (StringUtils.isBlank(eventChain)) {
            throw new IngenicoBusinessException("eventChain can't be empty");
        }

        String[] split = eventChain.split(";");
        // Fewer than four fields are rejected before any parsing.
        if (split.length < 4) {
            throw new IngenicoBusinessException("eventChain wrong format(must be 4 fields) {}", eventChain);
        }

        // A field that does not parse is rethrown with the format message.
        Date eventDate;
        String billTo;
        Double amount;
        // Any parse failure, such as a bad date or a non-numeric amount, is rethrown as a business
        // exception that carries the raw chain.
        try {
            final String period = split[0];
            eventDate = DateUtils.stringToDate(split[1], DateUtils.DATE_PATTERN);
            billTo = split[2];
            amount = Double.parseDouble(split[3]);
        } catch (Exception e) {
            throw new IngenicoBusinessException("eventChain wrong format(must be 4 fields, period, date, billTo, Number) {}", eventChain);
        }

        return createOrUpdateFromEvent(eventDate, billTo, amount);
    }

    /**
     * Records a new-order event amount on the bill-to's row for the period containing eventDate. A
     * missing row is created from the previous closing. An existing row has its event amount
     * replaced rather than added to, and its closing recomputed.
     */
    public RecognizeRevenue createOrUpdateFromEvent(java.util.Date eventDate, String billTo, Double newOrderEvent) throws IngenicoBusinessException {
        log.debug("recognizeRevenue processRecognizeRevenueEvent");
        if (eventDate == null) {
            throw new InvalidParameterException("eventDate can't be null");
        }

        // Normalizing to the period end makes every event date inside one period target the same
        // row.
        Date eventPeriodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(eventDate));
        RecognizeRevenue previousRecognizeRevenue = getPreviousRecognizeRevenueByBillToAndPeriod(billTo, eventPeriodEndDate);
        RecognizeRevenue currentRecognizeRevenue = getRecognizeRevenueByBillToAndPeriod(billTo, eventPeriodEndDate);
        if (currentRecognizeRevenue == null) {
            if (previousRecognizeRevenue == null) {
                log.debug("create recognizeRevenue on period {}", eventDate);
            } else {
                log.debug("create recognizeRevenue on period {} from preceeding revenue {}", eventDate, previousRecognizeRevenue);
            }
            // The created row opens at the previous closing, or at 0, and carries the event amount
            // as its only non-zero figure before setClosing runs.
            currentRecognizeRevenue = new RecognizeRevenue(eventPeriodEndDate, billTo,
                    previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D,
                    0.0, newOrderEvent, 0.0, 0.0, 0.0, previousRecognizeRevenue);
            currentRecognizeRevenue.setClosing();
            create(currentRecognizeRevenue);
        } else {
            log.debug("updating recognizeRevenue on period {}", eventDate);
            // The invoice-derived new order is cleared so that only the event amount counts as new
            // order for this period.
            currentRecognizeRevenue.setNewOrder(0.0);
            currentRecognizeRevenue.setNewOrderEvent(newOrderEvent);
            // The previous link is reset from the lookup and becomes null when no previous row is
            // found.
            currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
            currentRecognizeRevenue.setClosing();
            update(currentRecognizeRevenue);
        }

        return currentRecognizeRevenue;
    }

    /**
     * In these native queries the colons are escaped as \:\: so that ::json casts are not read as
     * named parameters. Each cf_values path -> key -> 0 ->> 'string' reads the string of a custom
     * field's first value. Rows need a 'SENT' send status, no recognize-revenue stamps, an account
     * bill-to and a positive line amount.
     */
    private static final String FIND_BILLTOS_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED =
        "SELECT distinct  (bba.cf_values\\:\\:json -> '" + Constantes.CF_BA.CF_BA_BILL_TO + "' -> 0 ->> 'string') \"billTo\" " +
        "FROM billing_billing_account bba \n" +
        " join billing_invoice_line bil on bba.id=bil.billing_account_id join billing_invoice bi on bil.invoice_id = bi.id " +
        "WHERE 1=1 " +
        "AND bi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " +
        " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO + "' -> 0 ->> 'string' is null " +
        " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD + "' -> 0 ->> 'string' is null " +
        " AND bba.cf_values\\:\\:json -> '" + Constantes.CF_BA.CF_BA_BILL_TO + "' -> 0 ->> 'string' is not null " +
        "AND bil.amount_without_tax > 0";

    /**
     * Uses the same filter as the bill-to query, but returns distinct invoice ids.
     */
    private static final String FIND_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED =
        "SELECT distinct bi.id  " +
        "FROM billing_billing_account bba \n" +
        " join billing_invoice_line bil on bba.id=bil.billing_account_id join billing_invoice bi on bil.invoice_id = bi.id " +
        "WHERE 1=1 " +
        "AND bi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " +
        " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO + "' -> 0 ->> 'string' is null " +
        " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD + "' -> 0 ->> 'string' is null " +
        " AND bba.cf_values\\:\\:json -> '" + Constantes.CF_BA.CF_BA_BILL_TO + "' -> 0 ->> 'string' is not null " +
        "AND bil.amount_without_tax > 0";

    /**
     * Uses the same filter, restricted to one account bill-to through the :billTo parameter and
     * ordered by invoice id.
     */
    private static final String FIND_INVOICES_BY_BILLTO_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED =
        "SELECT distinct  bi.id " +
        " FROM billing_billing_account bba " +
        " join billing_invoice_line bil on bba.id=bil.billing_account_id join billing_invoice bi on bil.invoice_id = bi.id " +
        "WHERE 1=1 " +
        "AND bi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " +
        " AND bi.cf_values\\:\\:json -> 'CF_INV_RECOGNIZE_REVENUE_BILLTO' -> 0 ->> 'string' is null " +
        " AND bi.cf_values\\:\\:json -> 'CF_INV_RECOGNIZE_REVENUE_PERIOD' -> 0 ->> 'string' is null " +
        " AND bba.cf_values\\:\\:json -> 'CF_BA_BILL_TO' -> 0 ->> 'string' = :billTo" +
        " AND bil.amount_without_tax > 0 " +
        "ORDER BY bi.id ";

    /**
     * The native query returns ids as BigInteger. They are converted to long and sorted ascending
     * so that callers process invoices in id order.
     */
    public List<Long> findInvoiceStatusSentAndNotRecognized() {
        try {
            List<BigInteger> invoiceIdList = getEntityManager()
                    .createNativeQuery(FIND_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED)
                    .getResultList();

            return invoiceIdList.stream().map(BigInteger::longValue).sorted().collect(Collectors.toList());

        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * The ascending order comes from the SQL ORDER BY, so no sort is applied here.
     */
    public List<Long> findInvoicesByBillToWithStatusSentAndNotRecognized(String billTo) {
        try {
            return ((List<BigInteger>) getEntityManager()
                    .createNativeQuery(FIND_INVOICES_BY_BILLTO_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED)
                    .setParameter("billTo", billTo)
                    .getResultList())
                    .stream()
                    .map(BigInteger::longValue)
                    .collect(Collectors.toList());

        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Re-chains an existing row to a given previous row. The opening becomes the previous closing,
     * or 0 when no previous id is given. The new order is cleared when the bill-to has a newOrder
     * event, then the closing is recomputed and the row saved.
     */
    public RecognizeRevenue alignRecognizeRevenue(Long currentRecognizeRevenueId, Long previousRecognizeRevenueId)
            throws IngenicoBusinessException {
        log.debug("recognizeRevenue alignRecognizeRevenue recognizeRevenueId {} previousRecognizeRevenueId {}", currentRecognizeRevenueId, previousRecognizeRevenueId);

        RecognizeRevenue previousRecognizeRevenue = previousRecognizeRevenueId != null ? findById(previousRecognizeRevenueId) : null;
        RecognizeRevenue currentRecognizeRevenue = currentRecognizeRevenueId != null ? findById(currentRecognizeRevenueId) : null;
        if(currentRecognizeRevenue == null) {
            String message = "recognizeRevenue not found " + currentRecognizeRevenueId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        }
        // The event lookup uses only the bill-to and the "newOrder" type, not this row's period.
        final RecognizeRevenueEvent recognizeRevenueEvent = recognizeRevenueEventService.getLastEventByBillTo("newOrder", currentRecognizeRevenue.getBillTo());

        log.debug("update recognizeRevenue {}", currentRecognizeRevenue);
        currentRecognizeRevenue.setOpening(previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D);
        // With a newOrder event present, only the event amount is kept as new order, which matches
        // createOrUpdateFromEvent.
        if(recognizeRevenueEvent != null) {
            currentRecognizeRevenue.setNewOrder(0.0);
        }
        // The closing is recomputed after the opening and new order change, so it reflects both.
        currentRecognizeRevenue.setClosing();
        currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);

        updateNoCheck(currentRecognizeRevenue);
        log.debug("updated recognizeRevenue {}", currentRecognizeRevenue);
        return currentRecognizeRevenue;
    }

}
