/*
 * Keeps one revenue-recognition record per bill-to and period. Each record holds an opening
 * carried from the previous period's closing, plus new-order, decommissioned and billed amounts,
 * and a closing that setClosing recomputes from those fields. processRecognizeRevenue derives the
 * period from an invoice's rated transactions and adds each subscription's priced amounts to the
 * record. It also rolls the subscription's remaining-amount custom field forward, then stamps the
 * invoice with bill-to and period custom fields. The two native queries only return sent invoices
 * that lack those stamps, so a processed invoice drops out of their results. The event overloads
 * set a new-order event amount, and alignRecognizeRevenue re-chains a record onto its predecessor.
 */
package org.cyberix.service.recognizerevenue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.dto.Constantes;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.AttributeValue;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * Stateless bean whose create, update and findById come from PersistenceService for
 * RecognizeRevenue entities; every lookup below keys records by bill-to and a period end date.
 */
@Stateless
public class RecognizeRevenueService extends PersistenceService<RecognizeRevenue> {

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

    /**
     * Used only by alignRecognizeRevenue to find the last "newOrder" event for a bill-to.
     */
    @Inject
    private RecognizeRevenueEventService recognizeRevenueEventService;

    public RecognizeRevenue getRecognizeRevenueByBillToAndPeriod(String billTo, Date period) {
        try {
            // Any date inside a period is normalized to that period's end date, so two dates in
            // the same period find the same record.
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(period));
            // setMaxResults(1) keeps only the first row the named query returns, so duplicate
            // records for one bill-to and period are never reported.
            List<RecognizeRevenue> recognizeRevenueList = getEntityManager().createNamedQuery("RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod").setParameter("billTo", billTo).setParameter("period", periodEndDate).setMaxResults(1).getResultList();

            // No matching record yields null, which callers treat as "create a new one".
            if (recognizeRevenueList.isEmpty()) {
                return null;
            }
            return recognizeRevenueList.get(0);
        } catch (NoResultException e) {
            return null;
        }
    }

    public RecognizeRevenue getPreviousRecognizeRevenueByBillToAndPeriod(String billTo, Date period) {
        try {
            // Same period normalization as the current-period lookup; which neighbouring record
            // counts as previous is decided by the named query for this bill-to and end date.
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(period));
            List<RecognizeRevenue> recognizeRevenueList = getEntityManager().createNamedQuery("RecognizeRevenue.getPreviousRecognizeRevenueByBillToAndPeriod").setParameter("billTo", billTo).setParameter("period", periodEndDate).setMaxResults(1).getResultList();

            if (recognizeRevenueList.isEmpty()) {
                return null;
            }
            return recognizeRevenueList.get(0);
        } catch (NoResultException e) {
            return null;
        }
    }

    public void updateRevenueRecognition(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto, Long oldQuantity) {
    }

    /**
     * The isRecognizeRevenueEvent flag only controls whether subscription initial amounts are
     * added as new orders; decommissioned and billed amounts are always added.
     */
    public void processRecognizeRevenue(Long invoiceId, String billTo, Boolean isRecognizeRevenueEvent) throws IngenicoBusinessException {
        log.debug("recognizeRevenue processRecognizeRevenue");
        Invoice invoice = invoiceService.findById(invoiceId);
        // An unknown invoice id raises the unchecked InvalidParameterException rather than the
        // business exception.
        if (invoice == null) {
            throw new InvalidParameterException("invoice can't be null");
        }
        // Lines with a null or zero amount without tax are dropped before both date discovery and
        // amount totals, e.g. a 0.00 line never contributes.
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
        // The invoice date is the end date of the first non-zero rated transaction that has an end
        // date; orElseThrow throws NoSuchElementException when none exists. Start and end bounds
        // feed the decommission count, and the end date is the record key.
        Date invoicePeriodStartDate = DateUtils.toDate(DateUtils.getStartDateOfPeriodV2(invoiceDate));
        Date invoicePeriodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(invoiceDate));
        RecognizeRevenue previousRecognizeRevenue = getPreviousRecognizeRevenueByBillToAndPeriod(billTo, invoicePeriodEndDate);
        RecognizeRevenue currentRecognizeRevenue = getRecognizeRevenueByBillToAndPeriod(billTo, invoicePeriodEndDate);
        // Remembers whether the record came from the constructor, so the end of the method calls
        // create for it and update for a loaded one.
        boolean bCreateNew = false;
        if (currentRecognizeRevenue == null) {
            log.debug("create new recognizeRevenue {} {}", billTo, invoicePeriodEndDate);
            // A new record is seeded with the previous period's closing, or 0 when there is no
            // previous record, and zeros for the other amounts.
            currentRecognizeRevenue = new RecognizeRevenue(invoicePeriodEndDate, billTo, previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D, 0D, 0D, 0D, 0D, 0D, null);
            bCreateNew = true;
        }
        if (previousRecognizeRevenue != null) {
            currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
        }

        // calculate billedAmount & decommissioned Amount
        double billedAmount = 0D;
        // Invoice-wide totals; the subscription totals below are kept separately so each
        // subscription's remaining amount only loses its own share.
        double decoAmount = 0D;
        for (InvoiceLine invoiceLine : invoiceLines) {
            // A line without a subscription contributes nothing to any total.
            if (invoiceLine.getSubscription() == null) {
                log.warn("invoiceLine without subscription {}",invoiceLine);
                continue;
            }

            Subscription subscription = subscriptionService.findById(invoiceLine.getSubscription().getId());
            log.debug("subscription {}",subscription);
            // A null first-recognizing date marks a subscription never recognized before; it
            // drives both the stored-remaining lookup and the new-order block.
            Date firstRecognizingDateForSubscription = (Date) customFieldInstanceService.getCFValue(subscription, "CF_SUB_FIRST_RECOGNIZING_DATE");
            //calculate CFRemaining(REMAINING_OPENING_OF_THE_PERIOD -billedTotal-decommissionedTotal) for subscription
            //add values in recognizeRevenue NewOrder,Decommissions,Bilinng-> changes in Revenue Recognition

            log.debug("{} {}", "CF_SUB_FIRST_RECOGNIZING_DATE",firstRecognizingDateForSubscription);
            Double subscriptionInitialAmount = 0D;
            // A subscription already recognized resumes from its stored remaining amount.
            Double subscriptionStoredRemaining = firstRecognizingDateForSubscription != null ? (Double) customFieldInstanceService.getCFValue(subscription, "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD") : null;
            double subscriptionDecoAmount = 0D;
            double subscriptionBilledAmount = 0D;
            // Only rated transactions with a non-zero amount are priced.
            for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions().stream().filter(rt -> rt.getAmountWithoutTax().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList())) {
                String attributeCode = ratedTransaction.getParameter1();
                // A blank parameter1 on a subscription whose offer code is "000" falls back to the
                // attribute code "ZA01".
                if (StringUtils.isBlank(attributeCode) && "000".equals(subscription.getOffer().getCode())) {
                    attributeCode = "ZA01";
                }
                log.debug("attributeCode {}", attributeCode);
                Double unitPrice = 0D;
                if (!StringUtils.isBlank(attributeCode)) {
                    String tmpAttributeCode = attributeCode;
                    // The unit price is the double value of the first attribute instance whose
                    // attribute code matches, or 0 when none matches.
                    unitPrice = ratedTransaction.getServiceInstance().getAttributeInstances().stream().filter(ai -> ai.getAttribute().getCode().equals(tmpAttributeCode)).map(AttributeValue::getDoubleValue).findFirst().orElse(0D);
                }
                log.debug("unitPrice {}", unitPrice);
                // A zero unit price skips the transaction entirely, so it adds no decommissioned,
                // billed or new-order amount.
                if (unitPrice != 0D) {
                    // decommissioned amount calculation
                    double transactionDecoAmount = terminalService.getDecommissionedTerminalsNumber(subscription, invoicePeriodStartDate, invoicePeriodEndDate) * unitPrice;
                    decoAmount += transactionDecoAmount;
                    subscriptionDecoAmount += transactionDecoAmount;
                    log.debug("decoAmount {}", decoAmount);
                    // billed amount calculation
                    double transactionBilledAmount = ratedTransaction.getQuantity().doubleValue() * unitPrice;
                    billedAmount += transactionBilledAmount;
                    subscriptionBilledAmount += transactionBilledAmount;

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
                        // With no stored remaining amount, the subscription's initial remaining
                        // amount is computed; otherwise the stored value becomes the initial
                        // amount.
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
            // For a subscription already recognized, subscriptionInitialAmount stays 0, so only
            // first-time subscriptions raise the new-order total.
            if (!isRecognizeRevenueEvent) {
                currentRecognizeRevenue.addNewOrder(subscriptionInitialAmount);
            }
            // The remaining amount is the stored remaining (or initial) minus this line's
            // decommissioned minus billed. For example, 1000.0 - 30.0 - 40.0 stores 930.0.
            subscription.setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", ((subscriptionStoredRemaining != null ? subscriptionStoredRemaining : subscriptionInitialAmount) - subscriptionDecoAmount - subscriptionBilledAmount));
            // Persists the new remaining amount before the next line, which reloads its
            // subscription by id.
            subscriptionService.updateNoCheck(subscription);
        }
        // The totals must be added before setClosing, otherwise the closing would not include this
        // invoice's amounts.
        currentRecognizeRevenue.addDecommissioned(decoAmount);
        currentRecognizeRevenue.addBilled(billedAmount);
        currentRecognizeRevenue.setClosing();

        if (bCreateNew) {
            create(currentRecognizeRevenue);
        } else {
            update(currentRecognizeRevenue);
        }
        // These two stamps are what the native queries test for null, so once they are saved the
        // invoice is excluded from later searches. The period is written as a year-month string.
        invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO.toString(), billTo);
        invoice.setCfValue(Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD.toString(), DateUtils.formatDateWithPattern(invoicePeriodEndDate, "yyyy-MM"));
        invoiceService.updateNoCheck(invoice);
    }

    public RecognizeRevenue createOrUpdateFromEvent(String eventChain) throws IngenicoBusinessException {
        log.debug("recognizeRevenueService createOrUpdate {}", eventChain);
        // Expects at least four ';'-separated fields: period, date in DATE_PATTERN, bill-to and a
        // number. Extra fields are ignored and the period field does not affect the result.
        if (StringUtils.isBlank(eventChain)) {
            throw new IngenicoBusinessException("eventChain can't be empty");
        }
        String[] split = eventChain.split(";");
        if (split.length < 4) {
            throw new IngenicoBusinessException("eventChain wrong format(must be 4 fields) {}", eventChain);
        }
        Date eventDate;
        String billTo;
        Double amount;
        // Any date or number parse failure is rethrown as a business exception carrying the whole
        // chain, e.g. a fourth field "abc" fails Double.parseDouble.
        try {
            String period = split[0];
            eventDate = DateUtils.stringToDate(split[1], DateUtils.DATE_PATTERN);
            billTo = split[2];
            amount = Double.parseDouble(split[3]);
        } catch (Exception e) {
            throw new IngenicoBusinessException("eventChain wrong format(must be 4 fields, period, date, billTo, Number) {}", eventChain);
        }
        return createOrUpdateFromEvent(eventDate, billTo, amount);
    }

    public RecognizeRevenue createOrUpdateFromEvent(Date eventDate, String billTo, Double newOrderEvent) throws IngenicoBusinessException {
        log.debug("recognizeRevenue processRecognizeRevenueEvent");
        if (eventDate == null) {
            throw new InvalidParameterException("eventDate can't be null");
        }
        // Events are filed under the end date of their period, like invoices.
        Date eventPeriodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriodV2(eventDate));
        RecognizeRevenue previousRecognizeRevenue = getPreviousRecognizeRevenueByBillToAndPeriod(billTo, eventPeriodEndDate);
        RecognizeRevenue currentRecognizeRevenue = getRecognizeRevenueByBillToAndPeriod(billTo, eventPeriodEndDate);
        if (currentRecognizeRevenue == null) {
            if (previousRecognizeRevenue == null) {
                log.debug("create recognizeRevenue on period {}", eventDate);
            } else {
                log.debug("create recognizeRevenue on period {} from preceeding revenue {}", eventDate, previousRecognizeRevenue);
            }
            // A new record is seeded with the previous closing, or 0, and gets the event amount as
            // its new-order event. Its closing is computed before create so it is stored
            // consistent.
            currentRecognizeRevenue = new RecognizeRevenue(eventPeriodEndDate, billTo, previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D, 0D, newOrderEvent, 0D, 0D, 0D, previousRecognizeRevenue);
            currentRecognizeRevenue.setClosing();
            create(currentRecognizeRevenue);
        } else {
            log.debug("updating recognizeRevenue on period {}", eventDate);
            // An existing record receives the amount through setNewOrderEvent rather than the add
            // methods used by invoice processing. The previous link is re-set, possibly to null,
            // before the closing is recomputed.
            currentRecognizeRevenue.setNewOrderEvent(newOrderEvent);
            currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
            currentRecognizeRevenue.setClosing();
            update(currentRecognizeRevenue);
        }

        return currentRecognizeRevenue;
    }

    /**
     * Native PostgreSQL query for the distinct bill-to strings of billing accounts with an invoice
     * line above zero. The invoice's send status must be SENT and both recognize-revenue stamps
     * must be absent. Each custom field is read as the 'string' member of the first JSON array
     * element. The doubled backslashes before the colons keep the persistence provider from
     * reading "::json" as a named parameter.
     */
    private static final String FIND_BILLTOS_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED = "SELECT distinct  (bba.cf_values\\:\\:json -> '" + Constantes.CF_BA.CF_BA_BILL_TO + "' -> 0 ->> 'string') \"billTo\" "
        + "FROM billing_billing_account bba \n"
        + " join billing_invoice_line bil on bba.id=bil.billing_account_id "
        + "join billing_invoice bi on bil.invoice_id = bi.id "
        + "WHERE 1=1 "
        + "AND bi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' "
        + " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_BILLTO + "' -> 0 ->> 'string' is null "
        + " AND bi.cf_values\\:\\:json -> '" + Constantes.cf_inv.CF_INV_RECOGNIZE_REVENUE_PERIOD + "' -> 0 ->> 'string' is null "
        + " AND bba.cf_values\\:\\:json -> '" + Constantes.CF_BA.CF_BA_BILL_TO + "' -> 0 ->> 'string' is not null " + "AND bil.amount_without_tax > 0";

    /**
     * Same filters as the bill-to query, but restricted to one bill-to through the :billTo
     * parameter, returning distinct invoice ids in ascending order.
     */
    private static final String FIND_INVOICES_BY_BILLTO_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED = "SELECT distinct  bi.id  " + "FROM billing_billing_account bba  join billing_invoice_line bil on bba.id=bil.billing_account_id " + "join billing_invoice bi on bil.invoice_id = bi.id " + "WHERE 1=1 " + "AND bi.cf_values\\:\\:json -> 'BIZTALK_SEND_STATUS' -> 0 ->> 'string' = 'SENT' " + " AND bi.cf_values\\:\\:json -> 'CF_INV_RECOGNIZE_REVENUE_BILLTO' -> 0 ->> 'string' is null " + " AND bi.cf_values\\:\\:json -> 'CF_INV_RECOGNIZE_REVENUE_PERIOD' -> 0 ->> 'string' is null " + " AND bba.cf_values\\:\\:json -> 'CF_BA_BILL_TO' -> 0 ->> 'string' = :billTo "
        + "AND bil.amount_without_tax > 0 " + "ORDER BY bi.id ";

    public List<String> findBillTosByInvoiceStatusSentAndNotRecognized() {
        try {
            // The bill-to column is selected as text, so the rows are returned directly as
            // strings.
            return getEntityManager().createNativeQuery(FIND_BILLTOS_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED).getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    public List<Long> findInvoicesByBillToWithStatusSentAndNotRecognized(String billTo) {
        try {
            // The native query returns ids as BigInteger, which are converted to Long; an empty
            // result gives an empty list.
            return ((List<BigInteger>) getEntityManager().createNativeQuery(FIND_INVOICES_BY_BILLTO_WITH_INVOICE_STATUS_SENT_AND_NOT_RECOGNIZED).setParameter("billTo", billTo).getResultList()).stream().map(BigInteger::longValue).collect(Collectors.toList());
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    public RecognizeRevenue alignRecognizeRevenue(Long currentRecognizeRevenueId, Long previousRecognizeRevenueId) throws IngenicoBusinessException {
        log.debug("recognizeRevenue alignRecognizeRevenue recognizeRevenueId {} previousRecognizeRevenueId {}", currentRecognizeRevenueId, previousRecognizeRevenueId);

        // A null or unknown previous id leaves the previous record null, which sets the opening to
        // 0 and clears the previous link.
        RecognizeRevenue previousRecognizeRevenue = previousRecognizeRevenueId != null ? findById(previousRecognizeRevenueId) : null;
        RecognizeRevenue currentRecognizeRevenue = currentRecognizeRevenueId != null ? findById(currentRecognizeRevenueId) : null;

        // Only the current record is mandatory; a missing one raises a business exception.
        if (currentRecognizeRevenue == null) {
            String message = "recognizeRevenue not found " + currentRecognizeRevenueId;
            log.error(message);
            throw new IngenicoBusinessException(message);
        }

        // The event lookup takes only the event type and bill-to, not the period of the record
        // being aligned.
        RecognizeRevenueEvent recognizeRevenueEvent = recognizeRevenueEventService.getLastEventByBillTo("newOrder", currentRecognizeRevenue.getBillTo());

        log.debug("update recognizeRevenue {}", currentRecognizeRevenue);
        currentRecognizeRevenue.setOpening(previousRecognizeRevenue != null ? previousRecognizeRevenue.getClosing() : 0D);
        if (recognizeRevenueEvent != null) {
            // Whenever such an event exists, newOrder is reset to 0 before the closing is
            // recomputed.
            currentRecognizeRevenue.setNewOrder(0D);
        }
        // Opening and newOrder must be settled first, because setClosing derives the closing from
        // the record's current fields.
        currentRecognizeRevenue.setClosing();
        currentRecognizeRevenue.setPreviousPeriod(previousRecognizeRevenue);
        updateNoCheck(currentRecognizeRevenue);
        log.debug("updated recognizeRevenue {}", currentRecognizeRevenue);

        return currentRecognizeRevenue;
    }
}
