package org.cyberix.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.util.ApplicationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that provides invoice validation.
 */
@Stateless
public class InvoiceValidationService {

    private static final Logger log = LoggerFactory.getLogger(InvoiceValidationService.class);
    private static final BigDecimal          HUNDRED                      = BigDecimal.valueOf(100L);
    private static final String              VOLTAGE_RANGE_CF_CODE        = "cf_domaine_tension";
    /**
     * Both entity queries must find exactly one row. When the invoice lines point to no offer (or
     * subscription), or to more than one, getVoltageRangeForm returns null.
     */
    private static final String              VOLTAGE_RANGE_FROM_OFFER_QUERY      = "SELECT offer FROM OfferTemplate offer WHERE offer.id IN (    SELECT DISTINCT il.offerTemplate.id    FROM InvoiceLine il    WHERE il.invoice.id = :invoiceID AND il.offerTemplate.id IS NOT NULL)";
    private static final String VOLTAGE_RANGE_FROM_SUBSCRIPTION_QUERY = "SELECT sub FROM Subscription sub WHERE sub.id IN (    SELECT DISTINCT il.subscription.id    FROM InvoiceLine il    WHERE il.invoice.id = :invoiceID AND il.subscription.id IS NOT NULL)";
    /**
     * MIN and MAX only look at lines with both validity bounds set and an energy article code
     * (ending in _EA, or holding _EA_; '!' escapes the LIKE wildcard '_').
     */
    private static final String INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY = "SELECT MIN(il.validity.from), MAX(il.validity.to) FROM InvoiceLine il  WHERE il.invoice.id = :invoiceId AND il.validity.from IS NOT NULL AND il.validity.to IS NOT NULL AND ((il.accountingArticle.code like '%!_EA' ESCAPE '!' AND il.accountingArticle.code not like '%COUT_EA') OR il.accountingArticle.code like '%!_EA!_%' ESCAPE '!') ";
    private static final String RACHAT_ENERGIE_BT = "AR_BT_RACHAT_ENER";
    private static final String RACHAT_ENERGIE_HTA = "AR_HTA_RACHAT_ENER";
    /**
     * Both months are matched on their 'yyyy-MM' text. Every COM invoice of either month comes
     * back, earliest first, and validateAmount relies on that order.
     */
    private static final String PREVIOUS_YEAR_AND_MONTH_INVOICE_QUERY = "SELECT inv FROM Invoice inv WHERE  inv.billingAccount.id = :billingAccountId AND inv.invoiceType.code = 'COM'  AND (TO_CHAR(inv.invoiceDate, 'YYYY-MM') = :previousMonth OR TO_CHAR(inv.invoiceDate, 'YYYY-MM') = :previousYear) ORDER BY inv.invoiceDate";
    private static final String PREVIOUS_PERIOD_INVOICE_QUERY = "SELECT inv FROM Invoice inv  WHERE inv.billingAccount.id = :billingAccountId AND inv.invoiceType.code = 'COM'  AND TO_CHAR(inv.invoiceDate, 'YYYY-MM') = :previousPeriod ORDER BY inv.invoiceDate";
    /**
     * Every COM invoice dated in any of the three months is returned, so the list can hold more or
     * fewer than three summaries.
     */
    private static final String N_1_M_1_M_2_INVOICE_AMOUNTS_QUERY = "SELECT new org.cyberix.service.InvoiceSummary(inv.id, inv.invoiceNumber, inv.amountWithTax, inv.amountWithoutTax)  FROM Invoice inv WHERE  inv.billingAccount.id = :billingAccountId AND inv.invoiceType.code = 'COM'  AND TO_CHAR(inv.invoiceDate, 'YYYY-MM') IN (:m1, :m2, :n1) ORDER BY inv.invoiceDate";

    @Inject
    private InvoiceLineService invoiceLineService;

    @Inject
    private InvoiceService invoiceService;

    @Inject
    @ApplicationProvider
    private Provider appProvider;

    /**
     * Produces the same 'yyyy-MM' text that the queries build with TO_CHAR(..., 'YYYY-MM').
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");

    /**
     * Get the voltage range for an invoice with cache management.
     *
     * @param invoiceID    Invoice ID.
     * @param contextCache (Optional) Cache to store voltage range values, if already computed.
     * @return The voltage range associated to the given invoice.
     */
    public String getVoltageRangeValueFor(Long invoiceID, Map<String, Object> contextCache) {
        if (contextCache == null) {
            return getVoltageRangeValueFor(invoiceID);
        }

        // The key holds the invoice id, so one context can cache several invoices.
        String contextKey = "__cachedVoltageRange#" + invoiceID;
        // A null result is cached too, because the check uses containsKey rather than a null test.
        if (contextCache.containsKey(contextKey)) {
            return (String) contextCache.get(contextKey);
        }

        String value = getVoltageRangeValueFor(invoiceID);
        contextCache.put(contextKey, value);

        return value;
    }

    /**
     * Get the voltage range for an invoice.
     *
     * @param invoiceID Invoice ID.
     * @return The voltage range associated to the given invoice.
     */
    public String getVoltageRangeValueFor(Long invoiceID) {
        Object entityValue = null;
        // The offer's custom field wins. The subscription is read only when the offer is not found
        // or lacks the field.
        OfferTemplate offer = (OfferTemplate) getVoltageRangeForm(invoiceID, VOLTAGE_RANGE_FROM_OFFER_QUERY);
        if (offer != null && offer.getCfValues() != null) {
            entityValue = offer.getCfValue(VOLTAGE_RANGE_CF_CODE);
        }
        if (entityValue == null) {
            Subscription sub = (Subscription) getVoltageRangeForm(invoiceID, VOLTAGE_RANGE_FROM_SUBSCRIPTION_QUERY);
            if (sub != null && sub.getCfValues() != null) {
                entityValue = sub.getCfValue(VOLTAGE_RANGE_CF_CODE);
            }
        }
        // The custom field value must be a String, or this cast throws ClassCastException.
        return (String) entityValue;
    }

    /**
     * Get offer or subscription for voltage range.
     *
     * @param invoiceID Invoice ID.
     * @param query     query.
     * @return The offer or subscription found by the query, or null on error.
     */
    private Object getVoltageRangeForm(Long invoiceID, String query) {
        try {
            // getSingleResult throws when there is no row or more than one, and both cases end
            // here as null.
            return invoiceLineService.getEntityManager().createQuery(query).setParameter("invoiceID", invoiceID).getSingleResult();
        } catch (Exception e) {
            log.error("Erreur lors du chargement du domaine de tension de la facture {}", invoiceID, e);
            return null;
        }
    }

    /**
     * Get the list of invoices from the given period.
     *
     * @param previousPeriod   periods to find invoices from.
     * @param currentDate      Date of the current invoice
     * @param billingAccountId the billing account
     * @return the list of invoices
     */
    public List<Invoice> getInvoicesByPreviousPeriod(Period previousPeriod, Date currentDate, Long billingAccountId) {
        Period.PeriodResult period = previousPeriod.getPeriod(currentDate);


        Query query;
        // Only PREVIOUS_YEAR_AND_M1 and PREVIOUS_YEAR_M1_AND_M2 fill both dates. For example, a
        // March invoice then looks at February of the same year and March of the year before.
        if (period.getPreviousMonth() != null &&  period.getPreviousYear() != null) {
           query = invoiceService.getEntityManager().createQuery(PREVIOUS_YEAR_AND_MONTH_INVOICE_QUERY)
                    .setParameter("previousMonth", simpleDateFormat.format(period.getPreviousMonth()))
                    .setParameter("previousYear", simpleDateFormat.format(period.getPreviousYear()));
        } else {
            // For single-date periods, getLastPeriod gives the month slot if set and the year slot
            // otherwise, so M2 searches two months back.
            query = invoiceService.getEntityManager().createQuery(PREVIOUS_PERIOD_INVOICE_QUERY)
                    .setParameter("previousPeriod", simpleDateFormat.format(period.getLastPeriod()));
        }

        return query.setParameter("billingAccountId", billingAccountId).getResultList();
    }

    /**
     * Validate the given invoice compared to the previous invoices depending on the period given in parameter and the threshold.
     *
     * @param invoice          the invoice to check
     * @param previousInvoices all invoices used to check amount of the invoice
     * @param validationConfig config to apply
     * @return true if the amount is below than the given threshold, false otherwise
     */
    public boolean validateAmount(Invoice invoice, List<Invoice> previousInvoices, ValidationConfig validationConfig) {
        // The threshold is a percentage compared with the absolute variation. A threshold of 10
        // accepts -9.99 to 9.99, and a variation equal to the threshold fails.
        BigDecimal threshold = BigDecimal.valueOf(validationConfig.getThreshold().doubleValue());
        BigDecimal amount = validationConfig.getAmountToUse().getAmountValue(invoice);


        // previousInvoices must be ordered by invoice date and hold at least one invoice, or
        // get(0) throws. The first is taken as the N-1 reference and the second, if any, as the
        // M-1 reference.
        if (Period.PREVIOUS_YEAR_AND_M1 == validationConfig.getPeriod()) {
            BigDecimal previousYearAmount = validationConfig.getAmountToUse().getAmountValue(previousInvoices.get(0));
            BigDecimal m1Amount = null;
            if (previousInvoices.size() > 1) {
                m1Amount = validationConfig.getAmountToUse().getAmountValue(previousInvoices.get(1));
            }

            BigDecimal yearVariation = computeVariation(amount, previousYearAmount);
            BigDecimal m1Variation = Optional.ofNullable(m1Amount)
                    .map(a -> computeVariation(amount, a))
                    .orElse(null);

            // Without an M-1 invoice, only the year check decides.
            boolean m1ValidAndNull = m1Variation == null || m1Variation.abs().compareTo(threshold) < 0;
            return yearVariation.abs().compareTo(threshold) < 0 && m1ValidAndNull;

        } else {
            // Other periods compare against the first, earliest invoice only.
            BigDecimal previousAmount = validationConfig.getAmountToUse().getAmountValue(previousInvoices.get(0));
            BigDecimal variation = computeVariation(amount, previousAmount);
            return variation.abs().compareTo(threshold) < 0;
        }
    }

    /**
     * Compute the variation between amounts.
     *
     * @param currentAmount current Amount.
     * @param previousAmount   previous Amount.
     * @return {@link BigDecimal}
     */
    public BigDecimal computeVariation(BigDecimal currentAmount, BigDecimal previousAmount) {
        // A missing amount counts as no variation, so it passes every threshold.
        if (currentAmount == null || previousAmount == null) {
            return BigDecimal.ZERO;
        }

        // This guards the division below. Zero to zero is 0 %, and anything else to zero is
        // reported as 100 %.
        if (currentAmount.compareTo(BigDecimal.ZERO) == 0) {
            return previousAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : HUNDRED;
        }

        // The difference is divided by the current amount, not the previous one, and rounded to
        // the provider scale before the times 100. Example with scale 2 and half-up rounding:
        // current 120, previous 100 gives 20/120 = 0.17, then 17.00.
        return currentAmount.subtract(previousAmount)
                .divide(currentAmount, appProvider.getRounding().intValue(), appProvider.getRoundingMode().getRoundingMode())
                .multiply(HUNDRED);
    }

    /**
     * Check if each article's amount is below the threshold compared to each previous invoice.
     * Return true if there is no line to validate or if all articles are below the threshold, false otherwise.
     *
     * @param invoiceLinesToValidate  the lines to validate
     * @param previousInvoiceLinesGroup all previous invoice lines grouped by invoice then by article code
     * @param validationConfig           the validation config
     * @return true if all line's amount are below the given threshold, false otherwise
     */
    public boolean validateConsumption(Map<String, List<InvoiceLine>> invoiceLinesToValidate, Map<Invoice, Map<String, List<InvoiceLine>>> previousInvoiceLinesGroup, ValidationConfig validationConfig) {
        // With nothing to compare, the check passes.
        if (invoiceLinesToValidate == null || invoiceLinesToValidate.isEmpty()) {
            return true;
        }


        BigDecimal threshold = BigDecimal.valueOf(validationConfig.getThreshold().doubleValue());
        ComputationAmount computationAmount = validationConfig.getAmountToUse();

        // Each previous invoice is checked on its own, and the first one that fails stops the
        // check. An empty map passes.
        for (Map.Entry<Invoice, Map<String, List<InvoiceLine>>> entry : previousInvoiceLinesGroup.entrySet()) {
           Map<String, List<InvoiceLine>> previousInvoiceLines = entry.getValue();

            if (!validateLines(invoiceLinesToValidate, previousInvoiceLines, threshold, computationAmount)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validate amount variation for each article between current invoice lines and previous invoice lines.
     *
     * @param invoiceLinesToValidate  current invoice lines grouped by article code
     * @param previousInvoiceLines   previous invoice lines grouped by article code
     * @param threshold            maximum acceptable variation percentage
     * @param computationAmount    the amount to use
     * @return true if all amounts variations are below threshold, false otherwise
     */
    private boolean validateLines(Map<String, List<InvoiceLine>> invoiceLinesToValidate, Map<String, List<InvoiceLine>> previousInvoiceLines, BigDecimal threshold, ComputationAmount computationAmount) {
        for (Map.Entry<String, List<InvoiceLine>> entry : invoiceLinesToValidate.entrySet()) {
            String articleCode = entry.getKey();

            BigDecimal currentAmount = sumAmount(entry.getValue(), computationAmount.getInvoiceLineOperation());

            List<InvoiceLine> previousInvoiceLine = previousInvoiceLines.get(articleCode);
            // Articles the previous invoice did not bill are not compared.
            if (previousInvoiceLine == null || previousInvoiceLine.isEmpty()) {
                continue;
            }

            BigDecimal previousAmount = sumAmount(previousInvoiceLine, computationAmount.getInvoiceLineOperation());
            BigDecimal variation = computeVariation(currentAmount, previousAmount);

            // Reaching the threshold exactly already fails.
            if (variation.abs().compareTo(threshold) >= 0) {
                log.debug("Consumption check failed for line with article {}: current={}, previous={}, variation={}, threshold={}", articleCode, currentAmount, previousAmount, variation, threshold);
                return false;
            }
        }

        return true;
    }

    /**
     * Dans les lignes fournies, recuperer l'attribut amountToUse et faire la somme des non-null
     *
     * @param invoiceLines  les lignes a traiter
     * @param amountToUse l'attribut a utiliser
     * @return la somme
     */
    private BigDecimal sumAmount(List<InvoiceLine> invoiceLines, Function<InvoiceLine, BigDecimal> amountToUse) {
        if (invoiceLines == null || invoiceLines.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // Lines whose selected amount is null are skipped, and the sum starts at zero.
        return invoiceLines.stream()
                .map(amountToUse)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Get the consumption period days for a specific invoice
     * @param invoice invoice to get the consumption period days for
     * @return the consumption period days or null if no invoice line found
     */
    public Long getConsumptionPeriodDays(Invoice invoice) {
        Object[] result = (Object[]) invoiceLineService.getEntityManager().createQuery(INVOICE_CONSUMPTION_PERIOD_RANGE_QUERY)
                .setParameter("invoiceId", invoice.getId())
                .getSingleResult();

        if (result == null || result.length < 2) {
            return null;
        }

        Date minDate = (Date) result[0];
        Date maxDate = (Date) result[1];

        // The aggregate always yields one row. When no line matches, MIN and MAX are both null and
        // the method returns null.
        if (minDate == null || maxDate == null) {
            return null;
        }

        // This is the span from the earliest start to the latest end over all matching lines,
        // whatever gaps lie between them.
        return (long) DateUtils.daysBetween(minDate, maxDate);
    }

    /**
     * Check if the invoice contains an energy buyback invoice line (BT or HTA accounting article).
     * @param invoiceId the invoice ID to check
     * @return true if the invoice contains such an invoice line, false otherwise
     */
    public boolean containsEnergyLine(Long invoiceId) {
        CriteriaBuilder criteriaBuilder = invoiceLineService.getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> criteria = criteriaBuilder.createQuery(Long.class);

        Root<InvoiceLine> invoiceLineRoot = criteria.from(InvoiceLine.class);
        Predicate invoicePredicate = criteriaBuilder.equal(invoiceLineRoot.get("invoice").get("id"), invoiceId);
        // The patterns hold no %, so each must match the whole code, though '_' in them still
        // matches any single character.
        Predicate labelPredicate = criteriaBuilder.or(
                criteriaBuilder.like(invoiceLineRoot.get("accountingArticle").get("code"), RACHAT_ENERGIE_BT),
                criteriaBuilder.like(invoiceLineRoot.get("accountingArticle").get("code"), RACHAT_ENERGIE_HTA)
        );

        criteria.select(criteriaBuilder.count(invoiceLineRoot))
                .where(criteriaBuilder.and(invoicePredicate, labelPredicate));

        Long count = invoiceLineService.getEntityManager().createQuery(criteria).getSingleResult();

        return count != null && count > 0;
    }

    /**
     * Compares the month-by-month with-tax totals of the given articles, current invoice included.
     * Returns false as soon as one month is at or below (100 - percentage) % of the month before.
     * period is used only in the log.
     */
    public boolean validateInvoiceDrop(Invoice currentInvoice, List<Invoice> previousInvoices, Set<String> articles, BigDecimal percentage, int period) {

        List<Invoice> allInvoices = new ArrayList<>(previousInvoices);
        allInvoices.add(currentInvoice);
        allInvoices.sort(Comparator.comparing(Invoice::getInvoiceDate));

        // A current invoice without an id adds nothing to the totals.
        List<Long> idList = allInvoices.stream().
                map(BaseEntity::getId).filter(Objects::nonNull).collect(Collectors.toList());
        List<BigDecimal> allAmounts = amountsByInvoice(idList, articles);

        // Fewer than two month totals leave nothing to compare, so the check passes.
        if (allAmounts.size() > 1) {
            for (int i = 1; i < allAmounts.size(); i++) {
                BigDecimal previousAmount = allAmounts.get(i - 1);
                BigDecimal currentAmount = allAmounts.get(i);
                if (isDrop(currentAmount, previousAmount, percentage)) {
                    log.debug("Amount with tax drop detected for all articles over {} months, threshold={}",  period, percentage);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Gives one total per calendar month, oldest first. Invoices of the same month are summed
     * together, and months without a matching line have no entry. An empty id list returns before
     * the query runs with an empty IN list.
     */
    private List<BigDecimal> amountsByInvoice(List<Long> invoiceIds, Set<String> articles) {
        if (!invoiceIds.isEmpty()) {

            String query = "SELECT SUM(il.amountWithTax) FROM InvoiceLine il WHERE il.invoice.id IN :invoiceIds AND il.accountingArticle.code IN :articles GROUP BY FUNCTION('TO_CHAR', il.invoice.invoiceDate, 'YYYY-MM') ORDER BY FUNCTION('TO_CHAR', il.invoice.invoiceDate, 'YYYY-MM') ASC";
            return invoiceLineService.getEntityManager().createQuery(query, BigDecimal.class)
                    .setParameter("invoiceIds", invoiceIds)
                    .setParameter("articles", articles)
                    .getResultList();
        }
        return Collections.emptyList();
    }

    private boolean isDrop(BigDecimal currentAmount, BigDecimal previousAmount, BigDecimal percentage) {
        if (currentAmount == null || previousAmount == null) {
            return false;
        }
        // A zero or negative previous total never counts as a drop.
        if (previousAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }

        // The factor is rounded to the provider scale first. Example: percentage 30 and previous
        // 1000 give factor 0.70 and limit 700, so a current total of 700 or less is a drop.
        BigDecimal thresholdFactor = HUNDRED.subtract(percentage).divide(HUNDRED, appProvider.getRounding().intValue(), appProvider.getRoundingMode().getRoundingMode());
        BigDecimal thresholdAmount = previousAmount.multiply(thresholdFactor);

        return currentAmount.compareTo(thresholdAmount) <= 0;
    }

    /**
     * Returns summaries of the COM invoices of M-1, M-2 and N-1 for the billing account, ordered
     * by invoice date.
     */
    public List<InvoiceSummary> getLastInvoices(Date currentDate, Long billingAccountId) {

        Period.PeriodResult period = Period.PREVIOUS_YEAR_M1_AND_M2.getPeriod(currentDate);

        return invoiceService.getEntityManager().createQuery(N_1_M_1_M_2_INVOICE_AMOUNTS_QUERY, InvoiceSummary.class)
                .setParameter("m1", simpleDateFormat.format(period.getPreviousMonth()))
                .setParameter("m2", simpleDateFormat.format(period.getPrevious2Month()))
                .setParameter("n1", simpleDateFormat.format(period.getPreviousYear()))
                .setParameter("billingAccountId", billingAccountId)
                .getResultList();
    }

}
