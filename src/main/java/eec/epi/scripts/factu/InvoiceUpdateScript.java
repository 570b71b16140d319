package eec.epi.scripts.factu;

import eec.epi.OCUtils;
import eec.epi.Utils;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceAgregate;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineTaxModeEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.TaxInvoiceAgregate;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.DiscountPlan;
import org.cyberix.model.catalog.DiscountPlanItem;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixValue;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.cpq.AttributeValue;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.repository.ExploitationRepository;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiInvoiceLineService;
import org.cyberix.service.EpiWalletOperationService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.TaxInvoiceAgregateService;
import org.cyberix.service.billing.impl.article.AccountingArticleService;
import org.cyberix.service.catalog.impl.DiscountPlanItemService;
import org.cyberix.service.catalog.impl.DiscountPlanService;
import org.cyberix.service.catalog.impl.TaxService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.cyberix.service.script.Script;

/**
 * Stateless EJB whose fields are only constants and injected services; everything that changes
 * during a run lives on the Invoice passed to execute, its lines and its subscription, so nothing
 * carries over between invocations.
 */
@Stateless
public class InvoiceUpdateScript extends Script {

    /**
     * Service instance code whose product adds a subsidy capped at the invoice amount with tax;
     * toSubventionInvoiceLine tells the two kinds apart by the "_RR" code suffix, so any other
     * code is treated like PROD_SUBVENTION_OS and applied in full.
     */
    private static final String PROD_SUBVENTION_OS = "PROD_SUBVENTION_OS";
    private static final String PROD_SUBVENTION_RR = "PROD_SUBVENTION_RR";
    /**
     * Attribute of the subsidy service instance read as a double; when it is missing or not
     * positive, no subsidy line is created.
     */
    private static final String MONTANT_SUBVENTION_ATTRIBUT = "02-montant_subvention";
    /**
     * Subscription custom field that receives the invoice id, as a string, when the subscription
     * is RESILIATED at the time the invoice is first calculated.
     */
    private static final String TERMINATION_INVOICE_CF = "CF_FACTURE_A_ARRET";

    /**
     * Accounting article of discount lines: applyDiscount adds no discount to a line with this
     * article, and handleRoundingsAndDiscountlabels rebuilds these lines' labels from the line
     * they discount.
     */
    private static final String ARTICLE_REMISES = "AR_REMISES";

    // ---- BT energy detection
    // Matches every BT EA article (BASE and the HC/HP, JOUR/NUIT variants).
    // HTA energy articles (e.g. "AR_HTA_EA") are not matched.
    private static final String ARTICLE_EA_REGEXP = "AR_BT_[A-Z]+_EA(|_(HC|HP|JOUR|NUIT))";
    /**
     * Same suffix set as {@link #ARTICLE_EA_REGEXP} but ALSO matches the HTA
     * energy articles ({@code AR_HTA_EA}): used by the prime-fixe
     * prorata branch which covers both BT and HTA.
     */
    private static final String ARTICLE_ENERGIE_REGEXP = "AR_(BT_[A-Z]+_EA(|_(HC|HP|JOUR|NUIT))|HTA_EA)";
    /** Suffix matching any "Prime fixe" article across BT and HTA. */
    private static final String ARTICLE_PRIME_FIXE_SUFFIX = "_PRIME_FIXE";
    /**
     * Suffix of the redevance articles handled by prorataRedevanceOnTermination; it is tested with
     * endsWith, so any BT or HTA code ending this way qualifies.
     */
    private static final String ARTICLE_RED_CPT_SUFFIX = "_RED_CPT";

    // ---- Custom fields
    private static final String CF_PUISSANCE_SOUSCRITE = "cf_puissance_souscrite";

    // ---- Offer and tax configuration
    private static final String TAX_ZERO_CODE = "TAX_00";

    // ---- Elligibility for the ristourne
    private static final String ELIGIBLE_CODE_TARIFFS = "RP;6x";
    /**
     * Offer code used both in the ristourne eligibility check and in the set of offers that
     * receive discounts and subsidies.
     */
    private static final String OFFRE_BT_UD_CODE = "OFFRE_BT_UD";

    // ---- Tariff rachat d'énergie
    private static final String RACHAT_ENERGIE_ARTICLE_REGEXP = "AR_(BT|HTA)_RACHAT_ENER";
    /**
     * Service instances with this code split and price the energy purchase lines: the span from
     * their subscription date to their effective end date delimits a segment, and their AmountPS
     * gives its unit rate.
     */
    private static final String PROD_RACHAT_SERVICE_CODE = "PROD_RACHAT_EAi";
    /**
     * Every month counts as 30 days in the prime fixe prorata and catch-up, whatever its real
     * length: a 3000 monthly amount over 10 days gives 3000 / 30 × 10 = 1000.
     */
    private static final BigDecimal PRIME_FIXE_FORFAIT_MONTH_DAYS = BigDecimal.valueOf(30);
    /**
     * Same 30-day month, used for the termination prorata of both prime fixe and redevance lines.
     */
    private static final BigDecimal TERMINATION_PRORATA_MONTH_DAYS = BigDecimal.valueOf(30);

    @Inject
    private AccountingArticleService accountingArticleService;

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private EpiInvoiceLineService invoiceLineService;

    @Inject
    private DiscountPlanService discountPlanService;

    @Inject
    private DiscountPlanItemService discountPlanItemService;

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private EpiConsoService epiConsoService;

    /**
     * Used for its applyDiscount on single lines created here, so that cloned or new lines get
     * their discount before they are persisted or updated.
     */
    @Inject
    private InvoiceLineUpdateScript invoiceLineUpdateScript;

    /**
     * Gives the wallet operation behind a rated transaction; this is the path from an invoice line
     * to its charge instance, charge template and price plans.
     */
    @Inject
    private EpiWalletOperationService epiWalletOperationService;

    @Inject
    private CustomFieldTemplateService customFieldTemplateService;

    /**
     * Looks up the subscription's exploitation, whose rate becomes the unit price of the municipal
     * tax line.
     */
    @Inject
    private ExploitationRepository exploitationRepository;

    /**
     * Persists the tax aggregates that recalculateInvoiceAmounts updates or creates.
     */
    @Inject
    private TaxInvoiceAgregateService taxInvoiceAgregateService;

    @Inject
    private TaxService taxService;

    /**
     * Entry point. The full recalculation runs only for an invoice that has lines, and only once:
     * the CALCULATED_INVOICE comment set below makes later runs do only the rounding pass and the
     * reject-reason cleanup.
     */
    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        // A missing key yields null, which skips all processing; truncateRejectionReasonPrefix at
        // the end accepts null.
        Invoice invoice = (Invoice) methodContext.getOrDefault("entityOrEvent", null);

        if (invoice != null && invoice.getInvoiceLines() != null && !invoice.getInvoiceLines().isEmpty()) {
            // Reloads the invoice through the service, so the steps below work on the retrieved
            // entity rather than on the instance taken from the context.
            invoice = invoiceService.refreshOrRetrieve(invoice);

            // This rounding pass runs on every invocation that has lines, including invoices
            // already marked as calculated.
            handleRoundingsAndDiscountlabels(invoice);

            // The marker overwrites whatever comment the invoice had; an invoice already carrying
            // it is not recalculated again.
            if (!"CALCULATED_INVOICE".equals(invoice.getComment())) {
                invoice.setComment("CALCULATED_INVOICE");
                BillingRun billingRun = invoice.getBillingRun();
                if (billingRun != null) {
                    // When the collection date is set, it becomes both the due date and the
                    // initial collection date; otherwise the invoice keeps its own values.
                    if (billingRun.getCollectionDate() != null) {
                        invoice.setDueDate(billingRun.getCollectionDate());
                        invoice.setInitialCollectionDate(billingRun.getCollectionDate());
                    }
                    if (billingRun.getInvoiceDate() != null) {
                        invoice.setInvoiceDate(billingRun.getInvoiceDate());
                    }
                }

                // Store the termination invoice id on a terminated subscription
                Subscription subscription = OCUtils.getSubscription(invoice);
                // The id is stored only when the invoice already has one, and only for a
                // subscription in RESILIATED status.
                if (subscription != null
                    && SubscriptionStatusEnum.RESILIATED == subscription.getStatus()
                    && invoice.getId() != null) {
                    subscription.setCfValue(TERMINATION_INVOICE_CF, invoice.getId().toString());
                    // The updated instance replaces the local one, so the later steps work on what
                    // the service returned.
                    subscription = subscriptionService.update(subscription);
                }

                // This is the latest energy line end after its one-day extension, or the invoice
                // date when there is no energy line. The prime fixe step uses it as the end of the
                // energy window, and the subsidy step uses it as the date on which service
                // instances must be active.
                Date maxDate = correctEnergyInvoiceLineValidity(invoice);
                // Order matters here. The prime fixe step runs before the termination prorata,
                // which can rewrite the same lines. applyTaxeCommunale runs after
                // applyDeductionEstim, whose AR_BT_EST lines join its base, and before
                // applyRistourneTaxeCommunaleDeduction, which needs the AR_BT_TAX_COM line it
                // creates. The municipal tax base is also taken before applyRistourne lowers the
                // AR_BT_UD_EA quantities.
                if (subscription != null) {
                    applyPrimeFixeProratisation(invoice, subscription, maxDate);
                    applyTerminationProrata(invoice, subscription);
                    List<Conso> deductedEstimConsos = applyDeductionEstim(invoice, subscription);
                    normalizeEALinesQuantity(invoice, subscription);
                    applyTaxeCommunale(invoice, subscription);
                    applyRistourneTaxeCommunaleDeduction(invoice, subscription, deductedEstimConsos);
                    applyRistourne(invoice, subscription);
                    applyTarifRachatEnergie(invoice);
                }

                // Discounts are applied before the second rounding pass so that the new discount
                // lines get labels and rounded amounts. The capped RR subsidy comes before the
                // full OS subsidy, so its cap is measured on the total before the OS line lowers
                // it.
                if (isElligibleOffer(invoice)) {
                    applyDiscount(invoice);
                    handleRoundingsAndDiscountlabels(invoice);
                    applySubvention(invoice, PROD_SUBVENTION_RR, maxDate);
                    applySubvention(invoice, PROD_SUBVENTION_OS, maxDate);
                }

                // Persists and commits, then reloads the invoice and rounds again, so that lines
                // created during the run are rounded and the totals recomputed on the reloaded
                // entity before a second update and commit.
                invoiceService.update(invoice);
                invoiceService.commit();
                invoice = invoiceService.refreshOrRetrieve(invoice);
                handleRoundingsAndDiscountlabels(invoice);
                invoiceService.update(invoice);
                invoiceService.commit();
            }
        }

        // Runs even when the invoice was not recalculated
        truncateRejectionReasonPrefix(invoice);
    }

    /**
     * Extends the latest energy line of each BT EA article by one day, in place, and returns the
     * latest of the extended end dates. Example: lines ending on day 20 and day 25 for two
     * articles become day 21 and day 26, and day 26 is returned. Without BT EA lines, the single
     * latest AR_HTA_EA line is extended instead. Every invoice line must have an accounting
     * article with a code here, and the matched lines a validity with an end, since these are read
     * without checks.
     */
    private Date correctEnergyInvoiceLineValidity(Invoice invoice) {
        // BT energy lines first, HTA energy line otherwise
        List<InvoiceLine> invoiceLines = invoice.getInvoiceLines().stream()
            .filter(il -> il.getAccountingArticle().getCode().matches(ARTICLE_EA_REGEXP))
            .collect(Collectors.toList());
        if (!invoiceLines.isEmpty()) {
            // An AtomicReference lets the lambda below accumulate a value; laterOf returns its
            // non-null argument, so the first extended date seeds it.
            AtomicReference<Date> maxDate = new AtomicReference<>();
            // Extend the last line of each article by one day
            invoiceLines.stream()
                .collect(Collectors.groupingBy(il -> il.getAccountingArticle().getCode())).forEach((k, v) -> {
                    // With several BT articles, the latest of the extended end dates is returned.
                    Optional<InvoiceLine> maxLine = v.stream().max(Comparator.comparing(il -> il.getValidity().getTo()));
                    // Only the latest line of each article group moves; earlier lines of the same
                    // article keep their dates.
                    if (maxLine.isPresent()) {
                        maxLine.get().getValidity().setTo(Utils.addDayToDate(maxLine.get().getValidity().getTo(), 1));
                        maxDate.accumulateAndGet(maxLine.get().getValidity().getTo(), this::laterOf);
                    }
                });
            if (maxDate.get() != null) {
                return maxDate.get();
            } else {
                return invoice.getInvoiceDate();
            }
        } else {
            // matches requires the whole code to equal AR_HTA_EA. Unlike the BT branch, only the
            // one latest line among all HTA lines is extended, not one per article.
            invoiceLines = invoice.getInvoiceLines().stream()
                .filter(il -> il.getAccountingArticle().getCode().matches("AR_HTA_EA"))
                .collect(Collectors.toList());
            Optional<InvoiceLine> maxLine = invoiceLines.stream().max(Comparator.comparing(il -> il.getValidity().getTo()));
            maxLine.ifPresent(invoiceLine -> invoiceLine.getValidity().setTo(Utils.addDayToDate(invoiceLine.getValidity().getTo(), 1)));
            // With neither BT EA nor HTA EA lines, nothing is changed and the invoice date is
            // returned.
            return maxLine.map(invoiceLine -> invoiceLine.getValidity().getTo()).orElse(invoice.getInvoiceDate());
        }
    }

    /**
     * For each prime fixe line, this first re-expresses a quantity of 1 per kW of puissance
     * souscrite. Then, when a price plan is found, it adds a catch-up line for puissance changes
     * dated before the line and splits the line on changes inside it. Totals are recalculated once
     * at the end if any line changed.
     */
    private void applyPrimeFixeProratisation(Invoice invoice, Subscription subscription, Date maxDate) {
        DatePeriod energyValidity = getEnergyInvoiceLineValidity(invoice, maxDate);
        // Without a complete energy window nothing is done, not even quantity normalisation.
        if (energyValidity == null || energyValidity.getFrom() == null || energyValidity.getTo() == null) {
            return;
        }

        // Prorata applies to BT and HTA: find all prime-fixe invoice lines
        List<InvoiceLine> primeFixeLines = invoice.getInvoiceLines().stream()
            .filter(this::isPrimeFixeLine)
            .collect(Collectors.toList());
        if (primeFixeLines.isEmpty()) {
            return;
        }
        // Changes are computed once for the subscription and shared by all prime fixe lines of the
        // invoice.
        List<PuissanceChange> puissanceChanges = getPuissanceChangesInEnergyValidity(subscription, energyValidity);
        boolean invoiceChanged = false;
        for (InvoiceLine primeFixeLine : primeFixeLines) {
            // The non-short-circuit |= makes every step run for the line, whatever the earlier
            // steps returned.
            invoiceChanged |= normalizePrimeFixeQuantity(primeFixeLine);

            Optional<Set<PricePlanMatrix>> pricePlansOpt = resolvePrimeFixePricePlans(primeFixeLine);
            // Without puissance changes, a missing price plan is not an error: the line is only
            // normalised.
            if (!puissanceChanges.isEmpty() && pricePlansOpt.isEmpty()) {
                log.warn("Aucun PricePlanMatrix trouvé pour proratiser la prime fixe de la ligne {}", primeFixeLine.getId());
                continue;
            }

            if (pricePlansOpt.isPresent()) {
                Set<PricePlanMatrix> pricePlans = pricePlansOpt.get();
                // The catch-up runs first, so the line it clones and the start it reads are those
                // of the unsplit source line rather than its first segment.
                invoiceChanged |= applyPrimeFixeCatchUp(invoice, primeFixeLine, puissanceChanges, energyValidity, pricePlans);
                invoiceChanged |= applyPrimeFixeCurrentMonthProrata(invoice, primeFixeLine, puissanceChanges, pricePlans);
            }
        }

        if (invoiceChanged) {
            recalculateInvoiceAmounts(invoice);
        }
    }

    /**
     * Termination ("résiliation") proratisation step. It applies ONLY when the
     * subscription is {@code RESILIATED} and a {@code terminationDate} is set.
     *
     * <p>Two article families are handled, each on its own prorata rule:
     * <ul>
     *   <li>{@code <CODE>_PRIME_FIXE}: the prime fixe is proratised from the
     *       line start to {@code terminationDate}, using the monthly amount
     *       from the price plan and the puissance souscrite valid on the
     *       line's first day.</li>
     *   <li>Redevance {@code <CODE>_RED_CPT}: per charge, the wallet operation
     *       with the longest window is kept and its {@code amountWithoutTax}
     *       is proratised up to {@code terminationDate}; the line amount
     *       becomes the sum of these amounts.</li>
     * </ul>
     *
     * <p>No-op for other subscription statuses and for subscriptions without
     * {@code terminationDate}.</p>
     */
    private void applyTerminationProrata(Invoice invoice, Subscription subscription) {
        if (subscription == null
            || subscription.getStatus() != SubscriptionStatusEnum.RESILIATED
            || subscription.getTerminationDate() == null) {
            return;
        }
        Date terminationDate = subscription.getTerminationDate();
        boolean invoiceChanged = false;
        // Iterate over a copy of the invoice lines
        for (InvoiceLine line : new ArrayList<>(invoice.getInvoiceLines())) {
            // Null lines and lines without an article code are skipped.
            String code = line == null || line.getAccountingArticle() == null
                ? null : line.getAccountingArticle().getCode();
            if (code == null) {
                continue;
            }
            if (code.endsWith(ARTICLE_PRIME_FIXE_SUFFIX)) {
                invoiceChanged |= prorataPrimeFixeOnTermination(line, terminationDate);
            } else if (code.endsWith(ARTICLE_RED_CPT_SUFFIX)) {
                invoiceChanged |= prorataRedevanceOnTermination(line, terminationDate);
            }
        }
        if (invoiceChanged) {
            // Refresh the invoice totals and tax aggregates after the line changes
            recalculateInvoiceAmounts(invoice);
        }
    }

    /**
     * Proratises a prime fixe line up to the termination day and returns whether the line changed.
     * Example: a puissance of 3 kW at the line start and a per-kW monthly price of 1000 give 3000
     * a month. From day 1 to a termination on day 11 is 10 days, so the amount is 3000 / 30 × 10 =
     * 1000. The line then has quantity 3, unit price 333.33 and amount 1000, and its validity ends
     * on the termination date.
     */
    private boolean prorataPrimeFixeOnTermination(InvoiceLine line, Date terminationDate) {
        // Uses the inclusive validity: an end falling on the 1st of a month after the start is
        // moved back one day.
        DatePeriod validity = getPrimeFixeLineValidityInclusive(line);
        if (validity == null || validity.getFrom() == null) {
            return false;
        }
        Date from = validity.getFrom();
        Date toInclusive = validity.getTo();
        // Termination must occur strictly after the line start AND within the
        // line validity. termination == from means the resiliation is dated on
        // the same day as the line start: prorata factor is 0 → skip.
        if (!terminationDate.after(from)) {
            return false;
        }
        if (toInclusive != null && terminationDate.after(toInclusive)) {
            // Termination outside the line validity → leave the line untouched.
            return false;
        }
        // Counts calendar days from the line start up to, but not including, the termination day.
        long nbDays = daysExcludingEnd(from, terminationDate);
        if (nbDays <= 0) {
            return false;
        }
        // Lines spanning more than one month are not proratised.
        if (nbDays > PRIME_FIXE_FORFAIT_MONTH_DAYS.longValue() + 1) {
            log.warn("Proratisation résiliation prime fixe ignorée pour la ligne {} : "
                    + "période multi-mois ({} jours) non gérée",
                line.getId(), nbDays);
            return false;
        }
        // The puissance is the dated custom field value on the line's first day; a missing or zero
        // value skips the line.
        BigDecimal puissance = toBigDecimal(line.getSubscription() != null
            ? line.getSubscription().getCfValue(CF_PUISSANCE_SOUSCRITE, from) : null);
        if (puissance == null || BigDecimal.ZERO.compareTo(puissance) == 0) {
            log.warn("Proratisation résiliation prime fixe ignorée pour la ligne {} : puissance souscrite absente ou nulle", line.getId());
            return false;
        }
        Optional<Set<PricePlanMatrix>> pricePlansOpt = resolvePrimeFixePricePlans(line);
        if (pricePlansOpt.isEmpty()) {
            log.warn("Proratisation résiliation prime fixe ignorée pour la ligne {} : PricePlanMatrix introuvable", line.getId());
            return false;
        }
        // Multiplies the per-kW monthly price at the line start by the puissance.
        BigDecimal monthlyAmount = resolvePrimeFixeMonthlyAmount(pricePlansOpt.get(), from, puissance);
        if (monthlyAmount == null) {
            log.warn("Proratisation résiliation prime fixe ignorée pour la ligne {} : tarif mensuel introuvable dans le PricePlanMatrix", line.getId());
            return false;
        }
        // Divides at 10 decimals and rounds only the final amount to a whole number.
        BigDecimal proratedAmount = monthlyAmount
            .divide(TERMINATION_PRORATA_MONTH_DAYS, 10, RoundingMode.HALF_UP)
            .multiply(BigDecimal.valueOf(nbDays))
            .setScale(0, RoundingMode.HALF_UP);

        line.setQuantity(puissance);
        // The 2-decimal unit price is for display. The exact rounded amount is passed to
        // recomputeLineAmountsFromAmountWithoutTax, so quantity × unit price can differ from the
        // line amount by that rounding.
        line.setUnitPrice(proratedAmount.divide(puissance, 2, RoundingMode.HALF_UP));
        // The line validity now ends at the termination date.
        line.setValidity(new DatePeriod(from, terminationDate));
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(line, proratedAmount);
        invoiceLineService.update(line);
        return true;
    }

    /**
     * Rebuilds a redevance line from its wallet operations. For each charge, only the operation
     * with the longest window counts. Windows starting on or after termination are dropped,
     * windows ending on or before it are kept whole, and a window spanning it keeps amount / 30 ×
     * days kept. Example: 600 from day 1 to day 1 of the next month, with termination on day 16,
     * keeps 15 days: 600 / 30 × 15 = 300.
     */
    private boolean prorataRedevanceOnTermination(InvoiceLine line, Date terminationDate) {
        if (line.getRatedTransactions() == null || line.getRatedTransactions().isEmpty()) {
            return false;
        }
        // Per charge, keep the WalletOperation covering the longest window.
        // Only wallet operations with dates, an amount and a quantity > 0 are considered.
        Map<Long, WalletOperation> referenceByCharge = new HashMap<>();
        for (RatedTransaction rt : line.getRatedTransactions()) {
            if (rt == null) {
                continue;
            }
            WalletOperation wo = epiWalletOperationService.findByRTId(rt.getId());
            if (wo == null || wo.getStartDate() == null || wo.getEndDate() == null
                || wo.getAmountWithoutTax() == null || wo.getQuantity() == null
                || wo.getQuantity().signum() <= 0) {
                continue;
            }
            // Operations without a charge instance are keyed by their own id, so each one counts
            // separately.
            Long chargeKey = wo.getChargeInstance() != null && wo.getChargeInstance().getId() != null
                ? wo.getChargeInstance().getId() : wo.getId();
            WalletOperation current = referenceByCharge.get(chargeKey);
            // The comparison is strict: when window lengths are equal, the first operation found
            // is kept.
            if (current == null
                || daysExcludingEnd(wo.getStartDate(), wo.getEndDate())
                    > daysExcludingEnd(current.getStartDate(), current.getEndDate())) {
                referenceByCharge.put(chargeKey, wo);
            }
        }
        if (referenceByCharge.isEmpty()) {
            log.warn("Proratisation résiliation redevance ignorée pour la ligne {} : "
                    + "aucune charge réelle (quantité > 0) trouvée", line.getId());
            return false;
        }
        // Prorata the reference windows and sum.
        // Windows starting on or after terminationDate are skipped, windows ending
        // on or before it are kept fully, windows spanning it are proratised.
        Date lineFrom = line.getValidity() != null ? line.getValidity().getFrom() : null;
        BigDecimal newLineAmount = BigDecimal.ZERO;
        for (WalletOperation wo : referenceByCharge.values()) {
            Date woStart = wo.getStartDate();
            Date woEnd = wo.getEndDate();
            BigDecimal woAmount = wo.getAmountWithoutTax();
            if (!terminationDate.after(woStart)) {
                // Window starts on or after terminationDate → ignore
                continue;
            }
            if (!terminationDate.before(woEnd)) {
                // Window ends on or before terminationDate → keep full
                newLineAmount = newLineAmount.add(woAmount);
                continue;
            }
            // Zero kept days occur only when termination and window start fall on the same
            // calendar day at different times; in that case the full amount is kept.
            long keptDays = daysExcludingEnd(woStart, terminationDate);
            if (keptDays <= 0) {
                newLineAmount = newLineAmount.add(woAmount);
                continue;
            }
            // Divides by 30 whatever the window's actual length.
            BigDecimal prorated = woAmount
                .divide(TERMINATION_PRORATA_MONTH_DAYS, 10, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(keptDays))
                .setScale(0, RoundingMode.HALF_UP);
            newLineAmount = newLineAmount.add(prorated);
        }

        // The line becomes one unit at the summed amount, so its unit price and amount without tax
        // match.
        line.setQuantity(BigDecimal.ONE);
        line.setUnitPrice(newLineAmount);
        line.setValidity(new DatePeriod(lineFrom, terminationDate));
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(line, newLineAmount);
        invoiceLineService.update(line);
        return true;
    }

    /**
     * Builds a window covering all energy lines (BT EA variants and AR_HTA_EA), from the earliest
     * start to the latest end, pushed out to maxDate when that is later. Returns null when no
     * energy line has a validity or no start is known. Lines without an article code are ignored
     * here.
     */
    private DatePeriod getEnergyInvoiceLineValidity(Invoice invoice, Date maxDate) {
        List<InvoiceLine> energyLines = invoice.getInvoiceLines().stream()
            .filter(il -> il.getAccountingArticle() != null && il.getAccountingArticle().getCode() != null)
            .filter(il -> il.getAccountingArticle().getCode().matches(ARTICLE_ENERGIE_REGEXP))
            .filter(il -> il.getValidity() != null)
            .collect(Collectors.toList());
        if (energyLines.isEmpty()) {
            return null;
        }
        Date from = energyLines.stream()
            .map(il -> il.getValidity().getFrom())
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);
        // With no end on any line, maxDate is used.
        Date to = energyLines.stream()
            .map(il -> il.getValidity().getTo())
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(maxDate);
        if (maxDate != null && maxDate.after(to)) {
            to = maxDate;
        }
        return from != null && to != null ? new DatePeriod(from, to) : null;
    }

    /**
     * Turns a flat prime fixe line into a per-kW one when the integer part of its quantity is 1:
     * quantity 1 at 3000 with a puissance of 6 becomes quantity 6 at 500.00. Only quantity and
     * unit price change; the amount fields are not recomputed here. The puissance is read at the
     * value date, or at the validity start when there is no value date. A missing or zero
     * puissance leaves the line untouched.
     */
    private boolean normalizePrimeFixeQuantity(InvoiceLine invoiceLine) {
        if (invoiceLine.getSubscription() == null || invoiceLine.getQuantity() == null || invoiceLine.getQuantity().intValue() != 1) {
            return false;
        }
        Date valueDate = invoiceLine.getValueDate() != null
            ? invoiceLine.getValueDate()
            : invoiceLine.getValidity() != null ? invoiceLine.getValidity().getFrom() : null;
        BigDecimal puissance = toBigDecimal(invoiceLine.getSubscription().getCfValue(CF_PUISSANCE_SOUSCRITE, valueDate));
        if (puissance == null || BigDecimal.ZERO.compareTo(puissance) == 0) {
            log.warn("Proratisation prime fixe ignorée pour la ligne {} : puissance souscrite absente ou nulle", invoiceLine.getId());
            return false;
        }
        invoiceLine.setQuantity(puissance);
        // Rounding the unit price to 2 decimals can leave quantity × unit price off the original
        // amount: 3000 over 7 kW gives 428.57, and 7 × 428.57 = 2999.99.
        invoiceLine.setUnitPrice(invoiceLine.getUnitPrice().divide(puissance, 2, RoundingModeEnum.NEAREST.getRoundingMode()));
        invoiceLineService.update(invoiceLine);
        return true;
    }

    /**
     * Splits a prime fixe line on the puissance souscrite periods it crosses, billing each segment
     * on its own puissance and days. This runs only when a puissance change falls inside the
     * line's inclusive validity and at least two custom field periods overlap it. The first
     * segment is written on the line itself, and each further one on a cloned line that is
     * discounted, created and appended to the invoice.
     */
    private boolean applyPrimeFixeCurrentMonthProrata(Invoice invoice,
                                                      InvoiceLine invoiceLine,
                                                      List<PuissanceChange> puissanceChanges,
                                                      Set<PricePlanMatrix> pricePlans) {
        DatePeriod lineValidity = getPrimeFixeLineValidityInclusive(invoiceLine);
        if (lineValidity == null || lineValidity.getFrom() == null || lineValidity.getTo() == null) {
            log.warn("Prorata prime fixe mois courant ignoré pour la ligne {} : validité de ligne incomplète ({})", invoiceLine.getId(), lineValidity);
            return false;
        }

        // A puissance change matters here only if it falls inside the prime
        // fixe validity (inclusive bounds): changes outside the line validity
        // do not require the monthly split.
        boolean hasChangeInPrimeFixeValidity = puissanceChanges.stream()
            .anyMatch(change -> isDateInInclusivePeriod(change.date, lineValidity));

        if (!hasChangeInPrimeFixeValidity) {
            log.debug("Prorata prime fixe mois courant ignoré pour la ligne {} : aucun changement de puissance dans la validité {} (changements détectés : {})",
                invoiceLine.getId(), lineValidity, puissanceChanges.size());
            return false;
        }

        // Split the line on the cf_puissance_souscrite periods overlapping its
        // validity (end made exclusive).
        DatePeriod lineValidityExclusive =
            new DatePeriod(lineValidity.getFrom(), Utils.addDayToDate(lineValidity.getTo(), 1));
        List<DatePeriod> periods = getOverlappingPuissancePeriods(invoiceLine.getSubscription(), lineValidityExclusive);
        if (periods.size() <= 1) {
            // Un seul cf_puissance_souscrite couvrant la validité de la ligne : le
            // split est impossible (puissance constante sur la période).
            log.warn("Prorata prime fixe mois courant ignoré pour la ligne {} : {} période(s) de puissance souscrite recouvrant {} — le split nécessite au moins 2 périodes versionnées de {}",
                invoiceLine.getId(), periods.size(), lineValidityExclusive, CF_PUISSANCE_SOUSCRITE);
            return false;
        }

        // Segments without a puissance or tariff are dropped, so the kept segments may cover less
        // than the whole line.
        List<PrimeFixeSegment> segments = buildPrimeFixeSegments(invoiceLine, periods, pricePlans, lineValidityExclusive);
        if (segments.isEmpty()) {
            log.warn("Prorata prime fixe mois courant ignoré pour la ligne {} : aucun segment calculable (puissance ou tarif introuvable)", invoiceLine.getId());
            return false;
        }

        // The first segment reuses the source line.
        applyPrimeFixeSegmentToInvoiceLine(invoiceLine, segments.get(0));
        // The source line keeps its existing discount state; only the clones go through
        // applyDiscount.
        invoiceLineService.update(invoiceLine);

        // Each further segment gets its own cloned line, with the discount applied.
        for (int i = 1; i < segments.size(); i++) {
            InvoiceLine newInvoiceLine = clonePrimeFixeInvoiceLine(invoiceLine);
            applyPrimeFixeSegmentToInvoiceLine(newInvoiceLine, segments.get(i));
            // The discount is applied before create, so the new line is persisted with it.
            invoiceLineUpdateScript.applyDiscount(newInvoiceLine);
            invoiceLineService.create(newInvoiceLine);
            invoice.getInvoiceLines().add(newInvoiceLine);
        }

        return true;
    }

    /**
     * Adds one catch-up line for puissance changes dated inside the energy window but before the
     * prime fixe line starts, billing the monthly difference between new and old puissance for the
     * days already consumed. Example: energy starts on day 1, prime fixe starts on the 1st of the
     * next month, and the puissance changes on day 10 of a 28-day month from 6 to 9 kW at 100 per
     * kW. Days 10 to 28 are 19 days, so (900 − 600) / 30 × 19 = 190. A drop in puissance yields a
     * negative line, and a zero rounded total yields no line.
     */
    private boolean applyPrimeFixeCatchUp(Invoice invoice,
                                         InvoiceLine sourceLine,
                                         List<PuissanceChange> puissanceChanges,
                                         DatePeriod energyValidity,
                                         Set<PricePlanMatrix> pricePlans) {
        DatePeriod primeFixeValidity = getPrimeFixeLineValidityInclusive(sourceLine);
        if (primeFixeValidity == null || primeFixeValidity.getFrom() == null) {
            return false;
        }

        BigDecimal amount = BigDecimal.ZERO;
        Date catchUpFrom = null;
        Date catchUpTo = null;
        Date firstEnergyDay = energyValidity.getFrom();

        List<PuissanceChange> sortedChanges = puissanceChanges.stream()
            .sorted(Comparator.comparing(change -> change.date))
            .collect(Collectors.toList());

        for (int i = 0; i < sortedChanges.size(); i++) {
            PuissanceChange change = sortedChanges.get(i);
            // Changes on or after the line start are left to the current-month split, and a change
            // on the first energy day is not caught up.
            if (!change.date.before(primeFixeValidity.getFrom())
                || (firstEnergyDay != null && isSameDay(change.date, firstEnergyDay))) {
                continue;
            }

            Date segmentFrom = laterOf(change.date, energyValidity.getFrom());
            // A segment ends at the next change when that change also precedes the line start;
            // otherwise it ends at the line start.
            Date nextChangeDate = i + 1 < sortedChanges.size() ? sortedChanges.get(i + 1).date : null;
            Date segmentToExclusive = nextChangeDate != null && nextChangeDate.before(primeFixeValidity.getFrom())
                ? nextChangeDate
                : primeFixeValidity.getFrom();
            Date segmentTo = Utils.addDayToDate(segmentToExclusive, -1);
            // The segment also stops at the end of the energy window.
            segmentTo = earlierOf(segmentTo, energyValidity.getTo());
            if (segmentFrom == null || segmentTo == null || segmentFrom.after(segmentTo)) {
                continue;
            }

            // Both prices are read at the segment start, so a tariff change inside the segment is
            // not followed.
            BigDecimal oldMonthly = resolvePrimeFixeMonthlyAmount(pricePlans, segmentFrom, change.oldPuissance);
            BigDecimal newMonthly = resolvePrimeFixeMonthlyAmount(pricePlans, segmentFrom, change.newPuissance);
            if (oldMonthly == null || newMonthly == null) {
                log.warn("Tarif prime fixe introuvable pour rattraper la ligne {}, ancienne puissance {}, nouvelle puissance {}",
                    sourceLine.getId(), change.oldPuissance, change.newPuissance);
                continue;
            }

            long days = daysInclusive(segmentFrom, segmentTo);
            if (days <= 0) {
                continue;
            }
            // Segment amounts are summed at 10 decimals and rounded once, after the loop.
            amount = amount.add(newMonthly.subtract(oldMonthly)
                .divide(PRIME_FIXE_FORFAIT_MONTH_DAYS, 10, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(days)));
            // The catch-up line's validity spans from the earliest to the latest segment day.
            catchUpFrom = catchUpFrom == null ? segmentFrom : earlierOf(catchUpFrom, segmentFrom);
            catchUpTo = catchUpTo == null ? segmentTo : laterOf(catchUpTo, segmentTo);
        }

        amount = amount.setScale(0, RoundingMode.HALF_UP);
        if (amount.compareTo(BigDecimal.ZERO) == 0 || catchUpFrom == null || catchUpTo == null) {
            return false;
        }

        // The clone gets its own validity, quantity 1, the summed amount and a suffixed label,
        // then its discount before it is created.
        InvoiceLine catchUpLine = clonePrimeFixeInvoiceLine(sourceLine);
        catchUpLine.setValidity(new DatePeriod(catchUpFrom, catchUpTo));
        catchUpLine.setQuantity(BigDecimal.ONE);
        catchUpLine.setUnitPrice(amount);
        catchUpLine.setLabel(sourceLine.getLabel() + " - Rattrapage puissance souscrite");
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(catchUpLine, amount);
        invoiceLineUpdateScript.applyDiscount(catchUpLine);
        invoiceLineService.create(catchUpLine);
        invoice.getInvoiceLines().add(catchUpLine);
        return true;
    }

    /**
     * Builds one segment per custom field period overlapping the line, billed as unit price ×
     * puissance / 30 × days. Example: 100 per kW, with 6 kW until day 16 and 9 kW from day 16, on
     * a line from day 1 to the 1st of the next month in a 31-day month. The 15 days give 100 × 6 /
     * 30 × 15 = 300 and the 16 days give 100 × 9 / 30 × 16 = 480, with unit prices 50.00 and
     * 53.33.
     */
    private List<PrimeFixeSegment> buildPrimeFixeSegments(InvoiceLine invoiceLine,
                                                          List<DatePeriod> periods,
                                                          Set<PricePlanMatrix> pricePlans,
                                                          DatePeriod lineValidityExclusive) {
        List<PrimeFixeSegment> segments = new ArrayList<>();
        for (DatePeriod period : periods) {
            DatePeriod overlap = intersectExclusive(period, lineValidityExclusive);
            if (overlap == null || overlap.getFrom() == null || overlap.getTo() == null) {
                continue;
            }

            // The puissance is read at the overlap start rather than taken from the period's own
            // value.
            BigDecimal puissance = toBigDecimal(invoiceLine.getSubscription().getCfValue(CF_PUISSANCE_SOUSCRITE, overlap.getFrom()));
            if (puissance == null || BigDecimal.ZERO.compareTo(puissance) == 0) {
                continue;
            }

            BigDecimal unitPrice = resolvePrimeFixeMonthlyUnitPrice(pricePlans, overlap.getFrom(), puissance);
            if (unitPrice == null) {
                log.warn("Tarif prime fixe introuvable dans PricePlanMatrix pour la ligne {}, puissance {}", invoiceLine.getId(), puissance);
                continue;
            }

            // Prorata scale: each segment is billed on the number of days it
            // covers over a 30-day month.
            long periodDays = daysExcludingEnd(overlap.getFrom(), overlap.getTo());
            // A segment shorter than one calendar day is skipped.
            if (periodDays <= 0) {
                continue;
            }
            BigDecimal amount = unitPrice.multiply(puissance)
                .divide(PRIME_FIXE_FORFAIT_MONTH_DAYS, 10, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(periodDays))
                .setScale(0, RoundingMode.HALF_UP);
            // Display unit price = the prorated per-kW price actually billed,
            // rounded to 2 decimals.
            BigDecimal proratedUnitPrice = amount.divide(puissance, 2, RoundingMode.HALF_UP);
            segments.add(new PrimeFixeSegment(overlap, proratedUnitPrice, puissance, amount));
        }
        return segments;
    }

    /**
     * Writes a segment on a line: the validity end is made inclusive again by taking off one day,
     * the quantity is the puissance, and the amount comes from the segment rather than from
     * quantity × unit price.
     */
    private void applyPrimeFixeSegmentToInvoiceLine(InvoiceLine invoiceLine, PrimeFixeSegment segment) {
        // segment.period has an exclusive end: store it as an inclusive one.
        Date segmentToInclusive = segment.period.getTo() != null
            ? Utils.addDayToDate(segment.period.getTo(), -1)
            : null;
        invoiceLine.setValidity(new DatePeriod(segment.period.getFrom(), segmentToInclusive));
        invoiceLine.setQuantity(segment.quantity);
        // The rounded unit price is for display; the line amount is the
        // segment's prorated amount.
        invoiceLine.setUnitPrice(segment.unitPrice);
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, segment.amount);
    }

    /**
     * Copies the line through initInvoiceLine and adds the discount plan explicitly; callers set
     * validity, quantity and amounts afterwards.
     */
    private InvoiceLine clonePrimeFixeInvoiceLine(InvoiceLine source) {
        InvoiceLine clone = EpiInvoiceLineService.initInvoiceLine(source.getInvoice(), source.getSubscription(), source);
        clone.setDiscountPlan(source.getDiscountPlan());
        return clone;
    }

    /**
     * Follows the first non-null rated transaction to its wallet operation, charge instance and
     * charge template, and returns that template's price plans. Returns empty when the line has no
     * rated transaction or any link of that chain is missing; the line's other rated transactions
     * are not looked at.
     */
    private Optional<Set<PricePlanMatrix>> resolvePrimeFixePricePlans(InvoiceLine invoiceLine) {
        if (invoiceLine.getRatedTransactions() == null || invoiceLine.getRatedTransactions().isEmpty()) {
            return Optional.empty();
        }
        RatedTransaction ratedTransaction = invoiceLine.getRatedTransactions().stream()
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
        if (ratedTransaction == null) {
            return Optional.empty();
        }
        WalletOperation walletOperation = epiWalletOperationService.findByRTId(ratedTransaction.getId());
        if (walletOperation == null
            || walletOperation.getChargeInstance() == null
            || walletOperation.getChargeInstance().getChargeTemplate() == null
            || walletOperation.getChargeInstance().getChargeTemplate().getPricePlans() == null) {
            return Optional.empty();
        }
        return Optional.of(walletOperation.getChargeInstance().getChargeTemplate().getPricePlans());
    }

    /**
     * Returns the periods of the puissance souscrite values that overlap the exclusive validity,
     * sorted by start with open starts first; a value without a period counts as open on both
     * sides.
     */
    private List<DatePeriod> getOverlappingPuissancePeriods(Subscription subscription, DatePeriod validityExclusive) {
        List<CustomFieldValue> values = getPuissanceSouscriteValues(subscription);
        if (values.isEmpty()) {
            return Collections.emptyList();
        }
        return values.stream()
            .filter(Objects::nonNull)
            .map(CustomFieldValue::getPeriod)
            .filter(period -> overlapsExclusive(period, validityExclusive))
            .sorted(Comparator.comparing(DatePeriod::getFrom, Comparator.nullsFirst(Comparator.naturalOrder())))
            .collect(Collectors.toList());
    }

    /**
     * Walks the puissance souscrite values in start order and records each point where the value
     * differs from the previous one, when that point falls inside the energy window (bounds
     * inclusive). Example: 6 kW from day 1 and 9 kW from day 16, in a window from day 1 to day 31,
     * give one change (day 16, 6 → 9). For the first dated value, the previous puissance is the
     * field value on the day before its start.
     */
    private List<PuissanceChange> getPuissanceChangesInEnergyValidity(Subscription subscription, DatePeriod energyValidity) {
        List<CustomFieldValue> values = getPuissanceSouscriteValues(subscription).stream()
            .sorted(Comparator.comparing(value -> value.getPeriod() != null ? value.getPeriod().getFrom() : null,
                Comparator.nullsFirst(Comparator.naturalOrder())))
            .collect(Collectors.toList());
        List<PuissanceChange> changes = new ArrayList<>();
        BigDecimal previousPuissance = null;

        for (CustomFieldValue value : values) {
            BigDecimal currentPuissance = toBigDecimal(value.getValue());
            Date changeDate = value.getPeriod() != null ? value.getPeriod().getFrom() : null;
            // This is set only while no previous value is known; later values use the one carried
            // through the loop.
            if (changeDate != null && previousPuissance == null) {
                previousPuissance = toBigDecimal(subscription.getCfValue(CF_PUISSANCE_SOUSCRITE, Utils.addDayToDate(changeDate, -1)));
            }
            if (previousPuissance != null && currentPuissance != null
                && previousPuissance.compareTo(currentPuissance) != 0
                && isDateInInclusivePeriod(changeDate, energyValidity)) {
                changes.add(new PuissanceChange(changeDate, previousPuissance, currentPuissance));
            }
            // Values that are not numbers do not reset the previous puissance.
            if (currentPuissance != null) {
                previousPuissance = currentPuissance;
            }
        }

        return changes;
    }

    /**
     * Returns the raw list of values stored under the puissance code, or an empty list when the
     * subscription or its values are missing.
     */
    private List<CustomFieldValue> getPuissanceSouscriteValues(Subscription subscription) {
        if (subscription == null || subscription.getCfValues() == null || subscription.getCfValues().getValuesByCode() == null) {
            return Collections.emptyList();
        }
        List<CustomFieldValue> values = subscription.getCfValues().getValuesByCode().get(CF_PUISSANCE_SOUSCRITE);
        return values != null ? values : Collections.emptyList();
    }

    /**
     * Computes the monthly amount for a puissance as the per-kW monthly price times the puissance;
     * returns null when either is missing.
     */
    private BigDecimal resolvePrimeFixeMonthlyAmount(Set<PricePlanMatrix> pricePlans, Date atDate, BigDecimal puissance) {
        BigDecimal unitPrice = resolvePrimeFixeMonthlyUnitPrice(pricePlans, atDate, puissance);
        return unitPrice == null || puissance == null ? null : unitPrice.multiply(puissance);
    }

    /**
     * Returns the first price found across the price plans, in the set's iteration order. For each
     * plan, only the first published version whose validity corresponds to the single-day period
     * at atDate is tried; a plan without such a version, or without a price in it, is skipped.
     */
    private BigDecimal resolvePrimeFixeMonthlyUnitPrice(Set<PricePlanMatrix> pricePlans, Date atDate, BigDecimal puissance) {
        for (PricePlanMatrix pricePlan : pricePlans) {
            if (pricePlan == null || pricePlan.getVersions() == null) {
                continue;
            }
            Optional<PricePlanMatrixVersion> versionOpt = pricePlan.getVersions().stream()
                .filter(Objects::nonNull)
                .filter(v -> v.getStatus() == VersionStatusEnum.PUBLISHED)
                .filter(v -> v.getValidity() != null && v.getValidity().isCorrespondsToPeriod(new DatePeriod(atDate, atDate), false))
                .findFirst();
            if (versionOpt.isEmpty()) {
                continue;
            }
            BigDecimal value = resolvePrimeFixeVersionUnitValue(versionOpt.get(), puissance);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tries three sources in order: the matrix lines, then a division read from the price EL, then
     * the version price divided by 12 and rounded to a whole number (1200 gives 100). A zero or
     * missing price gives null.
     */
    private BigDecimal resolvePrimeFixeVersionUnitValue(PricePlanMatrixVersion version, BigDecimal puissance) {
        if (version.getLines() != null && !version.getLines().isEmpty()) {
            BigDecimal fromLines = resolvePrimeFixeLineValue(version.getLines(), puissance);
            if (fromLines != null) {
                return fromLines;
            }
        }
        BigDecimal fromEl = parseMonthlyUnitFromRoundEl(version.getPriceEL());
        if (fromEl != null) {
            return fromEl;
        }
        if (version.getPrice() != null && version.getPrice().signum() != 0) {
            return version.getPrice().divide(BigDecimal.valueOf(12), 0, RoundingMode.HALF_UP);
        }
        return null;
    }

    /**
     * Picks the matrix line whose puissance column range contains the puissance, the lower bound
     * included and the upper bound excluded: with ranges [0, 6) and [6, 12), 6 kW selects the
     * second line. A line with no matrix values returns its value as soon as it is met. When
     * nothing matches, the first non-null line seen is used as the fallback.
     */
    private BigDecimal resolvePrimeFixeLineValue(Set<PricePlanMatrixLine> lines, BigDecimal puissance) {
        PricePlanMatrixLine fallback = null;
        for (PricePlanMatrixLine line : lines) {
            if (line == null) {
                continue;
            }
            if (fallback == null) {
                fallback = line;
            }
            if (line.getPricePlanMatrixValues() == null || line.getPricePlanMatrixValues().isEmpty()) {
                BigDecimal value = resolvePrimeFixeLineUnitValue(line);
                if (value != null) {
                    return value;
                }
                continue;
            }
            boolean matches = false;
            for (PricePlanMatrixValue matrixValue : line.getPricePlanMatrixValues()) {
                if (matrixValue == null
                    || matrixValue.getPricePlanMatrixColumn() == null
                    || matrixValue.getPricePlanMatrixColumn().getCode() == null) {
                    continue;
                }
                String code = matrixValue.getPricePlanMatrixColumn().getCode().toLowerCase();
                // Only columns whose code contains "puissance", in any letter case, are compared,
                // so a line without such a column does not match.
                if (!code.contains("puissance")) {
                    continue;
                }
                if ((matrixValue.getFromDoubleValue() == null || puissance.doubleValue() >= matrixValue.getFromDoubleValue())
                    && (matrixValue.getToDoubleValue() == null || puissance.doubleValue() < matrixValue.getToDoubleValue())) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                BigDecimal value = resolvePrimeFixeLineUnitValue(line);
                if (value != null) {
                    return value;
                }
            }
        }
        return fallback != null ? resolvePrimeFixeLineUnitValue(fallback) : null;
    }

    /**
     * A line value whose integer part is not zero is divided by 12 and rounded to a whole number.
     * Otherwise, including values between −1 and 1, the value EL is parsed instead.
     */
    private BigDecimal resolvePrimeFixeLineUnitValue(PricePlanMatrixLine line) {
        if (line.getValue() != null && line.getValue().intValue() != 0) {
            return line.getValue().divide(BigDecimal.valueOf(12), 0, RoundingMode.HALF_UP);
        }
        return parseMonthlyUnitFromRoundEl(line.getValueEL());
    }

    /**
     * Reads the first {@code <a> / <b>} division found in a {@code math:round}
     * EL expression and returns {@code a / b} rounded to a whole number.
     * Returns {@code null} when the expression has no such division or
     * {@code b} is zero.
     */
    private BigDecimal parseMonthlyUnitFromRoundEl(String valueEL) {
        if (valueEL == null || !valueEL.contains("math:round")) {
            return null;
        }
        // Numbers may use a dot or a comma as decimal separator. For "math:round(1200 / 12)", the
        // first division found gives 1200 / 12 = 100.
        Pattern pattern = Pattern.compile(
            "(\\d+(?:\\.\\d+)?|\\d+(?:,\\d+)?)\\s*/\\s*(\\d+(?:\\.\\d+)?|\\d+(?:,\\d+)?)");
        Matcher matcher = pattern.matcher(valueEL);
        if (!matcher.find()) {
            return null;
        }
        BigDecimal left = new BigDecimal(matcher.group(1).replace(',', '.'));
        BigDecimal right = new BigDecimal(matcher.group(2).replace(',', '.'));
        if (BigDecimal.ZERO.compareTo(right) == 0) {
            return null;
        }
        return left.divide(right, 0, RoundingMode.HALF_UP);
    }

    /**
     * Turns an end that falls on the 1st of a month, after the start, into the previous day: day 1
     * to the 1st of the next month becomes day 1 to the last day of the month. Other validities,
     * including those with a missing bound, are returned unchanged as a new period.
     */
    private DatePeriod getPrimeFixeLineValidityInclusive(InvoiceLine invoiceLine) {
        if (invoiceLine.getValidity() == null) {
            return null;
        }
        Date from = invoiceLine.getValidity().getFrom();
        Date to = invoiceLine.getValidity().getTo();
        if (from == null || to == null || !to.after(from) || !isFirstDayOfMonth(to)) {
            return new DatePeriod(from, to);
        }
        return new DatePeriod(from, Utils.addDayToDate(to, -1));
    }

    /**
     * Reads the day of month in the server's default time zone.
     */
    private boolean isFirstDayOfMonth(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getDayOfMonth() == 1;
    }

    /**
     * Compares calendar days in the default zone, ignoring the time of day; returns false when
     * either date is null.
     */
    private boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        LocalDate localDate1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = date2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate1.isEqual(localDate2);
    }

    private boolean isPrimeFixeLine(InvoiceLine invoiceLine) {
        return invoiceLine != null
            && invoiceLine.getAccountingArticle() != null
            && invoiceLine.getAccountingArticle().getCode() != null
            && invoiceLine.getAccountingArticle().getCode().endsWith(ARTICLE_PRIME_FIXE_SUFFIX);
    }

    /**
     * Both bounds are inclusive and a null bound is open; a null date or period gives false.
     */
    private boolean isDateInInclusivePeriod(Date date, DatePeriod period) {
        return date != null
            && period != null
            && (period.getFrom() == null || !date.before(period.getFrom()))
            && (period.getTo() == null || !date.after(period.getTo()));
    }

    /**
     * Returns the overlap of two periods with exclusive ends; null bounds are open and the result
     * keeps them. Returns null when the overlap is empty, for example for [1, 16) and [16, 31).
     */
    private DatePeriod intersectExclusive(DatePeriod p1, DatePeriod p2) {
        if (p1 == null || p2 == null) {
            return null;
        }
        Date from = laterOf(p1.getFrom(), p2.getFrom());
        Date to = earlierOf(p1.getTo(), p2.getTo());
        if (from != null && to != null && !from.before(to)) {
            return null;
        }
        return new DatePeriod(from, to);
    }

    /**
     * True when {@code cfPeriod} (the period of a {@code cf_puissance_souscrite}
     * value) overlaps the given {@code validity}, both ends being exclusive.
     * {@code null} bounds are treated as open-ended.
     */
    private boolean overlapsExclusive(DatePeriod cfPeriod, DatePeriod validity) {
        if (validity == null) {
            return false;
        }
        Date cfFrom = cfPeriod != null ? cfPeriod.getFrom() : null;
        Date cfTo = cfPeriod != null ? cfPeriod.getTo() : null;
        Date vFrom = validity.getFrom();
        Date vTo = validity.getTo();
        // Both tests are strict, so periods that only touch, such as [1, 16) and [16, 31), do not
        // overlap.
        return (cfFrom == null || vTo == null || cfFrom.before(vTo))
            && (vFrom == null || cfTo == null || vFrom.before(cfTo));
    }

    /**
     * Counts calendar days from from to to, end excluded, in the default zone: day 1 to day 11
     * gives 10. Returns zero when to is not after from, and also when both fall on the same day.
     */
    private long daysExcludingEnd(Date from, Date to) {
        if (from == null || to == null || !from.before(to)) {
            return 0;
        }
        LocalDate f = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate t = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(f, t);
    }

    /**
     * Converts a custom field value. A BigDecimal is returned as is, other numbers go through
     * their double value (6 gives 6.0), and anything else goes through its text with a comma read
     * as a decimal point ("6,5" gives 6.5). Unparsable text gives null.
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(value.toString().replace(',', '.'));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One slice of a prime fixe line billed on a single puissance; it is built by
     * buildPrimeFixeSegments and applied by applyPrimeFixeSegmentToInvoiceLine.
     */
    private static class PrimeFixeSegment {
        /**
         * Overlap period with an exclusive end.
         */
        private final DatePeriod period;
        // Per-kW unit price billed on this segment, rounded to 2 decimals.
        private final BigDecimal unitPrice;
        /**
         * Puissance in force on the segment, used as the line quantity.
         */
        private final BigDecimal quantity;
        // Prorated amount actually invoiced for this segment.
        private final BigDecimal amount;

        private PrimeFixeSegment(DatePeriod period, BigDecimal unitPrice,
                                 BigDecimal quantity, BigDecimal amount) {
            this.period = period;
            this.unitPrice = unitPrice;
            this.quantity = quantity;
            this.amount = amount;
        }
    }

    /**
     * A change of {@code cf_puissance_souscrite}: at {@code date} the
     * puissance switched from {@code oldPuissance} to {@code newPuissance}.
     * Collected by {@code getPuissanceChangesInEnergyValidity}.
     */
    private static class PuissanceChange {
        /**
         * Start date of the custom field value that carries newPuissance.
         */
        private final Date date;
        private final BigDecimal oldPuissance;
        private final BigDecimal newPuissance;

        private PuissanceChange(Date date, BigDecimal oldPuissance, BigDecimal newPuissance) {
            this.date = date;
            this.oldPuissance = oldPuissance;
            this.newPuissance = newPuissance;
        }
    }

    /**
     * Rounds energy quantities to whole numbers. For BT offers, per EA article, a single line with
     * a quantity like 123.0000 is truncated and one like 122.9999 is rounded up. Two lines with a
     * fractional quantity are rounded so that their sum equals the rounded total. Then, for any
     * offer, every line whose quantity text contains ".999" is rounded up. Each changed line's
     * amount becomes quantity × unit price.
     */
    private void normalizeEALinesQuantity(Invoice invoice, Subscription subscription) {

        // Requires the subscription to have an offer; codes containing "_BT_" select the BT
        // branch.
        if (subscription.getOffer().getCode().contains("_BT_")) {
            Map<String, List<InvoiceLine>> map = invoice.getInvoiceLines().stream()
                .filter(il -> il.getAccountingArticle().getCode().matches(ARTICLE_EA_REGEXP))
                .collect(Collectors.groupingBy(il -> il.getAccountingArticle().getCode()));
            for (Map.Entry<String, List<InvoiceLine>> entry : map.entrySet()) {
                List<InvoiceLine> lines = entry.getValue();
                if (lines.size() == 1) {
                    InvoiceLine invoiceLine = lines.get(0);
                    //Normalement, on va avoir comme valeur 123.0000
                    if (invoiceLine.getQuantity().toString().contains(".0000") || invoiceLine.getQuantity().toString().contains(".9999")) {
                        invoiceLine.setQuantity(invoiceLine.getQuantity().setScale(0, invoiceLine.getQuantity().toString().contains(".0000") ? RoundingMode.DOWN : RoundingMode.UP));
                        invoiceLine.setAmountWithoutTax(invoiceLine.getQuantity().multiply(invoiceLine.getUnitPrice()));
                        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, invoiceLine.getAmountWithoutTax());
                        invoiceLineService.update(invoiceLine);
                    }
                } else if (lines.size() == 2 && lines.stream().anyMatch(l -> l.getQuantity() != null && l.getQuantity().stripTrailingZeros().scale() > 0)) {
                    // Two lines for the same article: round them to integers so
                    // that their sum equals the rounded total quantity.
                    InvoiceLine firstLine = lines.get(0);
                    InvoiceLine secondLine = lines.get(1);
                    BigDecimal firstQty = safe(firstLine.getQuantity());
                    BigDecimal secondQty = safe(secondLine.getQuantity());
                    if (log.isDebugEnabled()) {
                        log.debug("normalizeEALinesQuantity BEFORE article={} line1Id={} qty1={} line2Id={} qty2={}",
                            entry.getKey(), firstLine.getId(), firstQty, secondLine.getId(), secondQty);
                    }
                    // Example: 10.4 and 20.4 give a rounded total of 31, a first quantity of 10
                    // and a second of 31 − 10 = 21.
                    BigDecimal roundedTotalQty = firstQty.add(secondQty).setScale(0,
                        RoundingModeEnum.NEAREST.getRoundingMode());
                    BigDecimal roundedFirstQty = firstQty.setScale(0,
                        RoundingModeEnum.NEAREST.getRoundingMode());
                    BigDecimal roundedSecondQty = roundedTotalQty.subtract(roundedFirstQty);
                    // When both lines are positive and the total allows it, neither line may drop
                    // to zero: 0.3 and 5.6 give a total of 6 and a first quantity of 0, so the
                    // first becomes 1 and the second 5.
                    if (firstQty.compareTo(BigDecimal.ZERO) > 0
                        && secondQty.compareTo(BigDecimal.ZERO) > 0
                        && roundedTotalQty.compareTo(BigDecimal.valueOf(2)) >= 0) {
                        if (roundedFirstQty.compareTo(BigDecimal.ZERO) <= 0) {
                            roundedFirstQty = BigDecimal.ONE;
                            roundedSecondQty = roundedTotalQty.subtract(roundedFirstQty);
                        } else if (roundedSecondQty.compareTo(BigDecimal.ZERO) <= 0) {
                            roundedSecondQty = BigDecimal.ONE;
                            roundedFirstQty = roundedTotalQty.subtract(roundedSecondQty);
                        }
                    }
                    // If the subtraction went negative, that line rounds its own quantity and the
                    // other takes the remainder of the rounded total.
                    if (roundedSecondQty.compareTo(BigDecimal.ZERO) < 0) {
                        roundedSecondQty = secondQty.setScale(0,
                            RoundingModeEnum.NEAREST.getRoundingMode());
                        roundedFirstQty = roundedTotalQty.subtract(roundedSecondQty);
                    }
                    if (roundedFirstQty.compareTo(BigDecimal.ZERO) < 0) {
                        roundedFirstQty = firstQty.setScale(0,
                            RoundingModeEnum.NEAREST.getRoundingMode());
                        roundedSecondQty = roundedTotalQty.subtract(roundedFirstQty);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("normalizeEALinesQuantity AFTER article={} roundedTotal={} roundedQty1={} roundedQty2={}",
                            entry.getKey(), roundedTotalQty, roundedFirstQty, roundedSecondQty);
                    }
                    firstLine.setQuantity(roundedFirstQty);
                    // The amounts are unit price × the new quantity, recomputed through the line
                    // service.
                    BigDecimal firstAmountWithoutTax = firstLine.getUnitPrice().multiply(roundedFirstQty);
                    invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(firstLine, firstAmountWithoutTax);
                    invoiceLineService.update(firstLine);
                    secondLine.setQuantity(roundedSecondQty);
                    BigDecimal secondAmountWithoutTax = secondLine.getUnitPrice().multiply(roundedSecondQty);
                    invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(secondLine, secondAmountWithoutTax);
                    invoiceLineService.update(secondLine);
                }
            }
        }

        // Runs for every line of every offer, and each line must have a quantity here. Example:
        // 45.9990 becomes 46.
        for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            BigDecimal quantity = invoiceLine.getQuantity();
            String quantityText = quantity.toString();
            //Normalement, on va avoir comme valeur 123.9999
            if (quantityText.contains(".999")) {
                invoiceLine.setQuantity(invoiceLine.getQuantity().setScale(0, RoundingMode.UP));
                invoiceLine.setAmountWithoutTax(invoiceLine.getQuantity().multiply(invoiceLine.getUnitPrice()));
                invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, invoiceLine.getAmountWithoutTax());
                invoiceLineService.update(invoiceLine);
            }
        }
    }

    /**
     * Applique la taxe communale sauf quand l'abonnement a le code tarif spécial 03
     *
     * @param invoice      facture
     * @param subscription abonnement
     */
    private void applyTaxeCommunale(Invoice invoice, Subscription subscription) {
        // The custom field is cast to String; code 03 skips the tax entirely.
        String tarifSpe = subscription == null ? null : (String) subscription.getCfValue("cf_code_tarif_special");
        if (tarifSpe != null && tarifSpe.equals("03")) {
            return;
        }
        // The base lines are HTA energy and prime fixe, BT prime fixe and EA variants, and the
        // AR_BT_EST1/AR_BT_EST2 estimate deduction lines created earlier by applyDeductionEstim,
        // whose negative amounts lower the base.
        List<InvoiceLine> invoiceLines = invoice.getInvoiceLines().stream().filter(il -> il.getAccountingArticle().getCode().matches("AR_(HTA_(EA|PRIME_FIXE)|BT_(EST[12]|[A-Z]+_(PRIME_FIXE|EA(|_(HC|HP|JOUR|NUIT)))))")).collect(Collectors.toList());
        if (!invoiceLines.isEmpty()) {
            // Picks the template for the new tax line: a prime fixe line when present, otherwise
            // an EA line. With only estimate lines neither matches, and no tax line is made.
            Optional<InvoiceLine> pf = invoiceLines.stream().filter(il -> il.getAccountingArticle().getCode().contains("_PRIME_FIXE")).findAny();
            if (pf.isEmpty()) {
                pf = invoiceLines.stream().filter(il -> il.getAccountingArticle().getCode().contains("_EA")).findAny();
            }
            if (pf.isPresent()) {
                InvoiceLine newInvoiceLine = EpiInvoiceLineService.initInvoiceLine(invoice, subscription, pf.get());
                // The base is the sum of each line's unit price × quantity rounded to a whole
                // number: 1200.4 and 300.6 add up to 1200 + 301 = 1501.
                BigDecimal cumulatedAmountWithoutTax = invoiceLines.stream()
                        .map(il -> round(safe(il.getUnitPrice()).multiply(safe(il.getQuantity()))))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The tax line carries the base as its quantity and the exploitation rate as its
                // unit price. Its amount is base × rate, truncated: 1501 × 0.04 = 60.04 gives 60.
                newInvoiceLine.setQuantity(cumulatedAmountWithoutTax);
                //Le Taux	TC est une colonne dans la table EXPLOITATION
                Optional<Exploitation> exp = exploitationRepository.findByCodeExploitation(OCUtils.getExploitation(subscription));
                // The line is created only when the exploitation, and so its rate, is found.
                if (exp.isEmpty()) {
                    log.warn("Exploitation introuvable : pas de taxe communale pour la facture {}", invoice.getId());
                    // Returning here leaves nothing persisted, since the new line has not been
                    // created yet.
                    return;
                }
                newInvoiceLine.setUnitPrice(exp.get().getTaux());
                // The article is chosen from the offer code: AR_HTA_TAX_COM when it contains
                // "_HTA_", AR_BT_TAX_COM otherwise.
                AccountingArticle taxComArticle = accountingArticleService.findByCode("AR_" + (subscription.getOffer().getCode().contains("_HTA_") ? "HTA" : "BT") + "_TAX_COM");
                newInvoiceLine.setAccountingArticle(taxComArticle);
                //Le LIB_FACT
                newInvoiceLine.setLabel(taxComArticle.getDescription());
                invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(newInvoiceLine, cumulatedAmountWithoutTax.multiply(newInvoiceLine.getUnitPrice()).setScale(0, RoundingModeEnum.DOWN.getRoundingMode()));
                invoiceLineService.create(newInvoiceLine);
                invoice.getInvoiceLines().add(newInvoiceLine);
                // The line is committed before its discount is applied and it is updated.
                invoiceService.commit();
                invoiceLineUpdateScript.applyDiscount(newInvoiceLine);
                invoiceLineService.update(newInvoiceLine);
                // Runs after the tax line is added, so the check for AR_BT_TAX_COM can find it.
                handleTaxeCommunaleSolaire(invoice);
            }
        }
    }

    /**
     * Retire la ligne AR_BT_SOLAIRE_EA quand la facture porte une ligne de taxe communale
     *
     * @param invoice facture
     */
    private void handleTaxeCommunaleSolaire(Invoice invoice) {
        // Removal needs both the solar EA line and a BT municipal tax line; an HTA tax line does
        // not trigger it.
        InvoiceLine il = OCUtils.getInvoiceLineByArticle(invoice, "AR_BT_SOLAIRE_EA");
        if (il != null) {
            InvoiceLine invoiceLine = OCUtils.getInvoiceLineByArticle(invoice, "AR_BT_TAX_COM");
            if (invoiceLine != null) {
                // The line is removed from the invoice's list and from persistence, then the
                // change is committed.
                invoice.getInvoiceLines().remove(il);
                invoiceLineService.remove(il);
                invoiceService.commit();
            }
        }

    }

    /**
     * For BT offers, deducts estimates billed earlier when the real readings behind this invoice's
     * EA lines span more than 31 days. The real period runs from the earliest previous reading to
     * the latest current reading. The subscription's estimated consumptions in that range are
     * gathered and one deduction line is made per time-of-use poste. The gathered consumptions are
     * returned for applyRistourneTaxeCommunaleDeduction; an empty list means none were gathered.
     */
    private List<Conso> applyDeductionEstim(Invoice invoice, Subscription subscription) {
        if (!subscription.getOffer().getCode().contains("_BT_")) {
            return Collections.emptyList();
        }
        // Lignes EA BT de la facture
        List<InvoiceLine> invoiceLinesEA = invoice.getInvoiceLines().stream()
            .filter(invLineEA -> invLineEA.getAccountingArticle() != null
                && invLineEA.getAccountingArticle().getCode() != null
                && invLineEA.getAccountingArticle().getCode().matches(ARTICLE_EA_REGEXP))
            .collect(Collectors.toList());
        if (invoiceLinesEA.isEmpty()) {
            return Collections.emptyList();
        }

        // Période [min(datePreviousMesure), max(dateCurrentMesure)] des conso réelles
        // portées par les lignes EA
        List<Long> eaLineIds = invoiceLinesEA.stream()
            .map(il -> il.getId())
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        List<Conso> realConsos = epiConsoService.findRealConsosBackingInvoiceLines(eaLineIds);
        Date realPeriodStart = realConsos.stream()
            .map(Conso::getDatePreviousMesure)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);
        Date realPeriodEnd = realConsos.stream()
            .map(Conso::getDateCurrentMesure)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        // A LinkedHashMap keyed by id drops duplicates and keeps the service's order.
        Map<Long, Conso> estimatedToDeduct = new LinkedHashMap<>();
        // Les conso estimées ne sont déduites que si la période réelle dépasse 31 jours
        if (realPeriodStart != null && realPeriodEnd != null
            && Utils.getDaysBetweenDates(realPeriodStart, realPeriodEnd) > 31) {
            epiConsoService.findEstimatedConsosBySubscriptionAndDateRange(
                subscription.getId(), realPeriodStart, realPeriodEnd)
                .forEach(estim -> estimatedToDeduct.putIfAbsent(estim.getId(), estim));
        }

        if (estimatedToDeduct.isEmpty()) {
            log.debug("Aucune conso estimée à déduire pour la souscription {} (facture {})",
                subscription.getId(), invoice.getId());
            return Collections.emptyList();
        }
        List<Conso> estimatedConsos = new ArrayList<>(estimatedToDeduct.values());
        // Nombre d'estimations = nombre de dates de conso distinctes
        long nbEstimates = estimatedConsos.stream().map(Conso::getDateConso).distinct().count();
        // Postes come from each estimate's effective reading, in first-seen order; estimates
        // without one add no poste.
        Set<PosteHorosaisonnier> postes = estimatedConsos.stream()
            .map(estim -> estim.getEffectiveMesure() != null
                ? estim.getEffectiveMesure().getPosteHorosaisonnier() : null)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        for (PosteHorosaisonnier posteHorosaisonnier : postes) {
            // The first EA line is the template for every deduction line.
            createDeductionEstimLine(invoice, subscription, invoiceLinesEA.get(0), estimatedConsos, nbEstimates, posteHorosaisonnier);
        }
        return estimatedConsos;
    }

    /**
     * Déduction de la taxe communale payée sur l'énergie ristournée des estimations déduites.
     *
     * <p>N'agit que s'il y a des estimations déduites ({@code deductedEstimConsos}) et une ligne
     * de taxe communale BT. Une ligne d'article {@code AR_BT_TAX_COM_DEDUC} porte ce montant négatif.</p>
     */
    private void applyRistourneTaxeCommunaleDeduction(Invoice invoice, Subscription subscription,
                                                      List<Conso> deductedEstimConsos) {
        if (deductedEstimConsos == null || deductedEstimConsos.isEmpty()) {
            return;
        }
        InvoiceLine taxeComLine = OCUtils.getInvoiceLineByArticle(invoice, "AR_BT_TAX_COM");
        if (taxeComLine == null) {
            return; // pas de ligne de taxe communale : rien à déduire
        }
        /*
         * Sur les lignes des conso estimées déduites : montant AVANT ristourne moins montant APRÈS
         * ristourne. Un écart strictement positif correspond à de l'énergie ristournée.
         */
        List<Long> consoIds = deductedEstimConsos.stream()
            .map(Conso::getId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        // Finds the invoice lines billed for the deducted estimates, looked up by consumption id.
        List<InvoiceLine> estimatedLines = invoiceLineService.findInvoiceLinesByConsos(consoIds);
        if (estimatedLines == null || estimatedLines.isEmpty()) {
            return;
        }
        BigDecimal ristourneAmount = BigDecimal.ZERO;
        for (InvoiceLine estimatedLine : estimatedLines) {
            Object amountBeforeRistourne = estimatedLine.getCfValue("cf_amount_before_ristourne");
            if (amountBeforeRistourne == null) {
                continue;
            }
            // Example: 500 before ristourne and 300 after give 200 of ristourned amount; lines
            // with no difference, or a negative one, add nothing.
            BigDecimal before = round(new BigDecimal(amountBeforeRistourne.toString()));
            BigDecimal after = round(safe(estimatedLine.getAmountWithoutTax()));
            BigDecimal diff = before.subtract(after);
            if (diff.compareTo(BigDecimal.ZERO) > 0) {
                ristourneAmount = ristourneAmount.add(diff);
            }
        }
        if (ristourneAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return; // rien de ristourné : aucune taxe communale à retirer
        }
        // The municipal tax line's unit price is the rate. Example: 200 ristourned at 0.04 gives
        // 8.00, truncated to 8 and negated to −8. A truncated amount of zero adds no line.
        BigDecimal taux = safe(taxeComLine.getUnitPrice());
        if (taux.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // la déduction est la part de la taxe communale payée sur l'énergie ristournée
        BigDecimal deductionAmountWithoutTax = ristourneAmount.multiply(taux)
            .setScale(0, RoundingModeEnum.DOWN.getRoundingMode()).negate();
        if (deductionAmountWithoutTax.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        AccountingArticle deducArticle = accountingArticleService.findByCode("AR_BT_TAX_COM_DEDUC");
        if (deducArticle == null) {
            log.warn("Article AR_BT_TAX_COM_DEDUC introuvable : pas de déduction de la taxe communale ristournée (facture {})",
                invoice.getId());
            return;
        }
        // Copie de la ligne de taxe communale, re-pointée sur l'article de déduction avec un montant négatif.
        InvoiceLine newInvoiceLine = EpiInvoiceLineService.initInvoiceLine(invoice, subscription, taxeComLine);
        newInvoiceLine.setAccountingArticle(deducArticle);
        newInvoiceLine.setLabel(deducArticle.getDescription());
        // The quantity is the negated ristourned amount and the unit price is the rate, the same
        // way the tax line itself stores base and rate.
        newInvoiceLine.setQuantity(ristourneAmount.negate());
        newInvoiceLine.setUnitPrice(taux);
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(newInvoiceLine, deductionAmountWithoutTax);
        invoiceLineService.create(newInvoiceLine);
        invoice.getInvoiceLines().add(newInvoiceLine);
        invoiceService.commit();
    }

    /**
     * Creates a negative line equal to the amounts already billed for the estimates of one poste,
     * spread over the number of estimates. Example: −300 over 2 estimates shows quantity 2 at
     * −150.00, while the amount stays −300.
     */
    private void createDeductionEstimLine(Invoice invoice, Subscription subscription, InvoiceLine templateLine,
                                          List<Conso> estimatedConsos, long nbEstimates,
                                          PosteHorosaisonnier posteHorosaisonnier) {
        BigDecimal cumulatedAmountWithoutTax = calculateEstimatedInvoicesAmount(estimatedConsos, posteHorosaisonnier).negate();
        // intValue truncates, so a total between −1 and 1 adds no line.
        if (cumulatedAmountWithoutTax.intValue() == 0) {
            return;
        }
        InvoiceLine newInvoiceLine = EpiInvoiceLineService.initInvoiceLine(invoice, subscription, templateLine);
        // setInvoiceLineAmount fixes the amounts from the total; the unit price and quantity set
        // next only overwrite its display values.
        setInvoiceLineAmount(newInvoiceLine, cumulatedAmountWithoutTax);
        // HALF_DOWN rounding at 2 decimals; with an uneven split, quantity × unit price may differ
        // from the amount.
        newInvoiceLine.setUnitPrice(cumulatedAmountWithoutTax.divide(BigDecimal.valueOf(nbEstimates), 2, RoundingMode.HALF_DOWN));
        newInvoiceLine.setQuantity(BigDecimal.valueOf(nbEstimates));
        // HC and NUIT estimates go to AR_BT_EST2, and every other poste goes to AR_BT_EST1.
        String article = posteHorosaisonnier == PosteHorosaisonnier.HC || posteHorosaisonnier == PosteHorosaisonnier.NUIT
            ? "AR_BT_EST2" : "AR_BT_EST1";
        AccountingArticle deducEstimArticle = accountingArticleService.findByCode(article);
        newInvoiceLine.setAccountingArticle(deducEstimArticle);
        String labelIL = deducEstimArticle.getDescription();
        // With a single estimate, each "s " in the article description becomes " ", which turns
        // plural words singular.
        if (nbEstimates == 1) {
            labelIL = labelIL.replace("s ", " ");
        }
        // Le libellé reprend le poste horosaisonnier à la place de "1" ou "2"
        switch (posteHorosaisonnier) {
            // BASE drops the digit, HP and HC use the poste name, and JOUR and NUIT use its lower
            // case; every occurrence of the digit in the label is replaced.
            case BASE:
                newInvoiceLine.setLabel(labelIL.replace("1", ""));
                break;
            case HP:
                newInvoiceLine.setLabel(labelIL.replace("1", posteHorosaisonnier.name()));
                break;
            case JOUR:
                newInvoiceLine.setLabel(labelIL.replace("1", posteHorosaisonnier.name().toLowerCase()));
                break;
            case HC:
                newInvoiceLine.setLabel(labelIL.replace("2", posteHorosaisonnier.name()));
                break;
            case NUIT:
                newInvoiceLine.setLabel(labelIL.replace("2", posteHorosaisonnier.name().toLowerCase()));
                break;
            default: break;
        }
        invoiceLineService.create(newInvoiceLine);
        invoice.getInvoiceLines().add(newInvoiceLine);
        // The line is committed before the discount is applied and it is updated again.
        invoiceService.commit();
        invoiceLineUpdateScript.applyDiscount(newInvoiceLine);
        invoiceLineService.update(newInvoiceLine);
    }

    /**
     * Set invoice line amount manually
     *
     * @param newInvoiceLine  Invoice line to be resetted
     * @param valueWithoutTax Amount without tax
     */
    private void setInvoiceLineAmount(InvoiceLine newInvoiceLine, BigDecimal valueWithoutTax) {
        newInvoiceLine.setUnitPrice(valueWithoutTax);
        newInvoiceLine.setQuantity(BigDecimal.ONE);
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(newInvoiceLine, valueWithoutTax);
    }

    /**
     * Calcule le montant total hors taxes des factures générées par les consommations estimées
     * pour un poste tarifaire horosaisonnier spécifique
     *
     * @param estimatedConsos        Liste des consommations estimées
     * @param posteHorosaisonnier    Poste tarifaire horosaisonnier (BASE, HP, HC, JOUR, NUIT)
     * @return Montant total hors taxes des factures estimées pour le poste spécifié
     */
    private BigDecimal calculateEstimatedInvoicesAmount(List<Conso> estimatedConsos, PosteHorosaisonnier posteHorosaisonnier) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        try {
            // Rechercher les lignes de facture correspondant aux consommations estimées
            List<InvoiceLine> invoiceLines = invoiceLineService.findInvoiceLinesByConsos(
                estimatedConsos.stream().map(Conso::getId).collect(Collectors.toList())
            );

            if (invoiceLines == null || invoiceLines.isEmpty()) {
                log.debug("Aucune ligne de facture trouvée pour les {} consommations estimées", estimatedConsos.size());
                return totalAmount;
            }

            // Parcourir les lignes de factures et additionner celles qui correspondent au poste tarifaire cible
            for (InvoiceLine invoiceLine : invoiceLines) {
                BigDecimal lineAmount = invoiceLine.getAmountWithoutTax();
                // BASE matches codes ending in _EA; other postes match codes ending in _EA_
                // followed by the poste name, such as _EA_HP.
                if (lineAmount != null && invoiceLine.getAccountingArticle().getCode()
                    .endsWith("_EA" + (posteHorosaisonnier == PosteHorosaisonnier.BASE ? "" : "_" + posteHorosaisonnier.name()))) {
                    totalAmount = totalAmount.add(lineAmount);
                }
            }
        } catch (Exception e) {
            log.error("Erreur lors du calcul du montant de la déduction des estimations !", e);
        }
        return totalAmount;
    }


    /**
     * Add discount lines for invoice lines whose discount plan is applicable
     *
     * @param invoice invoice
     */
    private void applyDiscount(Invoice invoice) {
        for (InvoiceLine line : invoice.getInvoiceLines()) {
            DiscountPlan discount = line.getDiscountPlan();
            // Skips discount lines themselves and lines already carrying a discount amount; a
            // line's discount amount must be non-null here.
            if (discount != null
                && !ARTICLE_REMISES.equals(line.getAccountingArticle().getCode())
                && line.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0) {
                // Applicability is checked at the invoice date for the billing account; the items
                // are then filtered with the article, the invoice and the line as context.
                boolean isDiscountApplicable = discountPlanService.isDiscountPlanApplicable(invoice.getBillingAccount(), discount,
                    invoice.getInvoiceDate(), new BaseEntity[]{});
                if (isDiscountApplicable) {
                    List<DiscountPlanItem> discountItems = discountPlanItemService.getApplicableDiscountPlanItems(invoice.getBillingAccount(), discount, null,
                        invoice.getInvoiceDate(), new BaseEntity[]{line.getAccountingArticle(), invoice, line});
                    invoiceLineService.addDiscountPlanInvoiceLine(discountItems, line, invoice);
                }
            }
        }
    }

    /**
     * Retire la quantité de ristourne des lignes de facture éligibles
     *
     * @param invoice              Facture
     * @param subscription         Abonnement
     */
    public void applyRistourne(Invoice invoice, Subscription subscription) {
        // Invoices with no amount with tax, and credit notes with a negative one, get no
        // ristourne; the amount read is the one at the time this step runs.
        if (invoice == null || invoice.getAmountWithTax() == null) {
            return;
        }
        // on n'applique pas de ristourne s'il s'agit d'un avoir
        if (invoice.getAmountWithTax().compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        // Takes a fixed quantity from the subscription's ristourne code; zero or less ends the
        // step.
        BigDecimal qttRistourne = resolveRistourneByCode((String) subscription.getCfValue("cf_code_ristourne"));

        if (qttRistourne == null || qttRistourne.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        BigDecimal remainingRistourne = qttRistourne;

        // The quantity is used up across eligible lines in list order. Example: 100 to give, with
        // lines of 60 and 80, leaves the lines at 0 and 40.
        for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            if (!isInvoiceLineEligibleToRistourne(invoiceLine) || remainingRistourne.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            BigDecimal currentQuantity = safe(invoiceLine.getQuantity());
            BigDecimal appliedRistourne = currentQuantity.compareTo(remainingRistourne) <= 0 ?
                currentQuantity : remainingRistourne;

            if (appliedRistourne.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            BigDecimal amountBeforeRistourne = safe(invoiceLine.getAmountWithoutTax());
            // The custom values are cloned, changed and set back, so the line receives a new
            // CustomFieldValues object.
            CustomFieldValues cfValues = invoiceLine.getCfValues() != null
                ? invoiceLine.getCfValues().clone()
                : new CustomFieldValues();
            // Quantity, ristourne and amount before ristourne are kept on the line; the amount
            // before ristourne is later used as the tax base by handleRoundingsAndDiscountlabels
            // and by the tax aggregates.
            cfValues.setValue("cf_quantity_before_ristourne", currentQuantity.toPlainString());
            cfValues.setValue("cf_ristourne_quantity", appliedRistourne.toPlainString());
            cfValues.setValue("cf_amount_before_ristourne", String.valueOf(amountBeforeRistourne));
            invoiceLine.setCfValues(cfValues);
            invoiceLine.setQuantity(currentQuantity.subtract(appliedRistourne));
            // The new amount is the remaining quantity × unit price, with the amount before
            // ristourne passed alongside.
            invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine,
                invoiceLine.getQuantity().multiply(invoiceLine.getUnitPrice()),
                amountBeforeRistourne);
            remainingRistourne = remainingRistourne.subtract(appliedRistourne);
        }
    }

    /**
     * Obtient la quantité de ristourne associée au code de ristourne
     *
     * @param codeRistourne Code de ristourne
     * @return Quantité de ristourne
     */
    private BigDecimal resolveRistourneByCode(String codeRistourne) {
        // Looks the code up in the list values of the cf_code_ristourne template and reads the
        // label's first space-separated token as an integer: "150 kWh" gives 150. An unknown or
        // blank code gives zero.
        if (StringUtils.isNotBlank(codeRistourne)) {
            CustomFieldTemplate cfCodeRistourne = customFieldTemplateService.findByCode("cf_code_ristourne");
            String quantityRistourne = cfCodeRistourne.getListValues().getOrDefault(codeRistourne, null);
            return quantityRistourne != null ? BigDecimal.valueOf(Integer.parseInt(quantityRistourne.split(" ")[0])) : BigDecimal.ZERO;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Vérifie si la ligne de facture est éligible à la ristourne
     *
     * @param invoiceLine Ligne de facture
     * @return vrai si la ligne de facture est éligible à la ristourne
     */
    private boolean isInvoiceLineEligibleToRistourne(InvoiceLine invoiceLine) {
        AccountingArticle accountingArticle = invoiceLine.getAccountingArticle();

        // Only the AR_BT_UD_EA article qualifies.
        if (accountingArticle == null || !"AR_BT_UD_EA".equals(accountingArticle.getCode())) {
            return false;
        }

        Subscription subscription = invoiceLine.getSubscription();
        if (subscription == null) {
            return false;
        }

        String codeTarifSpecial = (String) subscription.getCfValue("cf_code_tarif_special");
        String codeRistourne = (String) subscription.getCfValue("cf_code_ristourne");
        String offerCode = subscription.getOffer() != null ? subscription.getOffer().getCode() : "";

        // The special tariff code must equal one of the ";"-separated entries of "RP;6x".
        return StringUtils.isNotBlank(codeRistourne)
            && OFFRE_BT_UD_CODE.equals(offerCode)
            && codeTarifSpecial != null
            && Arrays.asList(ELIGIBLE_CODE_TARIFFS.split(";")).contains(codeTarifSpecial);
    }

    /**
     * Put subvention amount as a negative, HT line
     *
     * @param invoice         invoice
     * @param subventionCode  subvention code (PROD_SUBVENTION_RR / PROD_SUBVENTION_OS)
     * @param maxDate         date the service instances must be active on
     */
    private void applySubvention(Invoice invoice, String subventionCode, Date maxDate) {
        getSubventionServiceInstances(invoice, subventionCode, maxDate)
            .forEach(serviceInstance -> toSubventionInvoiceLine(serviceInstance, invoice));
    }

    /**
     * Returns the service instances of the invoice's subscription, reloaded, that have the given
     * code, were subscribed on or before maxDate, and have no effective end or one on or after
     * maxDate.
     */
    private List<ServiceInstance> getSubventionServiceInstances(Invoice invoice, String subventionCode, Date maxDate) {
        return Optional.ofNullable(OCUtils.getSubscription(invoice))
            .map(subscriptionService::refreshOrRetrieve)
            .map(Subscription::getServiceInstances)
            .orElse(Collections.emptyList())
            .stream()
            .filter(Objects::nonNull)
            .filter(serviceInstance -> subventionCode.equals(serviceInstance.getCode()))
            .filter(serviceInstance -> serviceInstance.getSubscriptionDate().before(maxDate) || Utils.isSameDate(serviceInstance.getSubscriptionDate(), maxDate))
            .filter(serviceInstance -> OCUtils.getEffectiveEndDate(serviceInstance) == null
                || OCUtils.getEffectiveEndDate(serviceInstance).after(maxDate) || Utils.isSameDate(OCUtils.getEffectiveEndDate(serviceInstance), maxDate))
            .collect(Collectors.toList());
    }

    private void toSubventionInvoiceLine(ServiceInstance serviceInstance, Invoice invoice) {
        // RR subvention is capped at the invoice amount with tax
        // OS subvention is applied in full
        boolean isRR = serviceInstance.getCode().endsWith("_RR");

        if (!isRR) {
            applyFullSubvention(serviceInstance, invoice);
            return;
        }

        BigDecimal invoiceAmountWithTax = invoice.getAmountWithTax();
        // A non-positive invoice total gets no RR subsidy. The cap is the current amount with tax:
        // an 80 total with a 100 subsidy gives an 80 line.
        if (invoiceAmountWithTax.compareTo(BigDecimal.ZERO) > 0) {
            double subventionAmount = (Double) resolveAttribute(serviceInstance, MONTANT_SUBVENTION_ATTRIBUT, AttributeValue::getDoubleValue)
                .orElse(0D);
            double calculatedSubventionAmount = Math.min(invoiceAmountWithTax.doubleValue(), subventionAmount);

            // A zero attribute amount adds no line.
            if (calculatedSubventionAmount > 0.0) {
                InvoiceLine newInvoiceLine = createInvoiceLine(serviceInstance, invoice, calculatedSubventionAmount);
                invoice.getInvoiceLines().add(newInvoiceLine);
                // Totals are recalculated after each subsidy line, so a following instance is
                // capped by the lowered total.
                recalculateInvoiceAmounts(invoice);
            }
        }
    }

    /**
     * OS subsidy: the attribute amount is applied in full, whatever the invoice total.
     */
    private void applyFullSubvention(ServiceInstance serviceInstance, Invoice invoice) {
        double subventionAmount = (Double) resolveAttribute(serviceInstance, MONTANT_SUBVENTION_ATTRIBUT, AttributeValue::getDoubleValue).orElse(0D);
        if (subventionAmount > 0) {
            InvoiceLine newInvoiceLine = createInvoiceLine(serviceInstance, invoice, subventionAmount);
            invoice.getInvoiceLines().add(newInvoiceLine);
            recalculateInvoiceAmounts(invoice);
        }
    }

    /**
     * Builds a zero-tax subsidy line for −amount. It is copied from the first invoice line
     * carrying a positive discount amount, otherwise from the first line of the instance's
     * subscription. When a discounted line exists, the subsidy is linked to it.
     */
    private InvoiceLine createInvoiceLine(ServiceInstance serviceInstance, Invoice invoice, Double  amount) {
        String productCode = serviceInstance.getCode();
        // Un abonnement peut avoir plusieurs lignes de facture.
        // Le montant de la subvention est rattaché à la première ligne de facture avec remise appliquée.
        Optional<InvoiceLine> lineOpt = invoice.getInvoiceLines().stream()
            .filter(line -> {
                BigDecimal discount = line.getDiscountAmount();
                return discount != null && discount.compareTo(BigDecimal.ZERO) > 0;
            })
            .findFirst();
        InvoiceLine sourceLine = lineOpt
            .orElseGet(() -> invoice.getInvoiceLines().stream()
                .filter(line -> line.getSubscription() != null && serviceInstance.getSubscription() != null
                    && Objects.equals(line.getSubscription().getId(), serviceInstance.getSubscription().getId()))
                .findFirst()
                .orElse(null));
        InvoiceLine newInvoiceLine = EpiInvoiceLineService.initInvoiceLine(invoice, serviceInstance.getSubscription(), sourceLine);
        // Determine attribute code based on the product code suffix
        String SubventionTypeSuffix = productCode.endsWith("_RR") ?
            "RR" : "OS";
        // Attribute holding the subsidy code: 01-code_subvention_rr or 01-code_subvention_os.
        String attributeCodeSubventionCode = "01-code_subvention_" + SubventionTypeSuffix.toLowerCase();

        newInvoiceLine.setQuantity(BigDecimal.ONE);
        BigDecimal unitPrice = BigDecimal.valueOf(amount).negate();
        newInvoiceLine.setUnitPrice(unitPrice);

        //Détermination du code article comptable
        AccountingArticle accountingArticle = accountingArticleService.findByCode("AR_BT_SUBVENTION_" + SubventionTypeSuffix);
        // The article is AR_BT_SUBVENTION_RR or AR_BT_SUBVENTION_OS, whatever the offer.
        newInvoiceLine.setAccountingArticle(accountingArticle);

        //Détermination de l'attribut CODE SUBVENTION
        String attributeCode = resolveAttribute(serviceInstance, attributeCodeSubventionCode, AttributeValue::getStringValue).orElse("").toString();
        // One particular attribute value gives a fixed label; any other value, or none, gives
        // "Aide " followed by the value.
        if("Charte EEC".equals(attributeCode)) {
            newInvoiceLine.setLabel("CHARTE engagement Voltaria");
        } else {
            newInvoiceLine.setLabel("Aide " + resolveAttribute(serviceInstance, attributeCodeSubventionCode, AttributeValue::getStringValue).orElse(""));
        }
        // Amounts are set directly: amount without tax and amount with tax both equal the negative
        // unit price, with zero tax and the TAX_00 tax, for which recalculateInvoiceAmounts
        // creates no aggregate.
        newInvoiceLine.setTaxMode(InvoiceLineTaxModeEnum.RATE);
        // montant hors taxe
        newInvoiceLine.setAmountWithoutTax(unitPrice);
        newInvoiceLine.setAmountWithTax(unitPrice);
        newInvoiceLine.setAmountTax(BigDecimal.ZERO);
        newInvoiceLine.setTaxRate(BigDecimal.ZERO);
        newInvoiceLine.setTax(taxService.findByCode(TAX_ZERO_CODE));

        // Stocker le montant de la remise s'il y a une remise
        if(lineOpt.isPresent()) {
            InvoiceLine discountedInvoiceLine = lineOpt.get();
            newInvoiceLine.setDiscountedInvoiceLine(discountedInvoiceLine);
            // The discounted line's discount amount grows by the subsidy's absolute value.
            discountedInvoiceLine.setDiscountAmount(discountedInvoiceLine.getDiscountAmount().add(unitPrice.abs()));
        }
        invoiceLineService.create(newInvoiceLine);

        return newInvoiceLine;
    }

    /**
     * Returns the first non-null value, as read by getAs, among the instance's attributes with
     * this code, or empty if there is none.
     */
    private Optional<Object> resolveAttribute(ServiceInstance serviceInstance, String attributeCode,
                                              Function<AttributeInstance, Object> getAs) {
        return serviceInstance.getAttributeInstances().stream()
            .filter(attribut -> attribut.getAttribute().getCode().equals(attributeCode))
            .map(getAs)
            .filter(Objects::nonNull)
            .findFirst();
    }

    /**
     * Decides from the offer of the first line that has a subscription with a coded offer. The
     * fallback text is not in the set, so invoices without such a line are not eligible.
     */
    private boolean isElligibleOffer(Invoice invoice) {
        if (invoice == null || invoice.getInvoiceLines() == null || invoice.getInvoiceLines().isEmpty()) {
            return false;
        }

        Set<String> elligibleOffers = new HashSet<>(Arrays.asList(
            OFFRE_BT_UD_CODE,
            "OFFRE_BT_UP",
            "OFFRE_HTA_CU",
            "OFFRE_HTA_LU"
        ));

        return elligibleOffers.contains(invoice.getInvoiceLines().stream()
            .filter(il -> il.getSubscription() != null)
            .map(il -> il.getSubscription().getOffer())
            .filter(offer -> offer != null && offer.getCode() != null)
            .map(BusinessEntity::getCode)
            .findFirst()
            .orElse("non-matching-offer"));

    }

    /**
     * Rounds invoice amounts to whole numbers, then for each line rounds the amounts, recomputes
     * tax and relabels discount lines, and finally rebuilds the totals with
     * recalculateInvoiceAmounts.
     */
    private void handleRoundingsAndDiscountlabels(Invoice invoice) {
        invoice.setAmountWithoutTaxBeforeDiscount(round(invoice.getAmountWithoutTaxBeforeDiscount()));
        invoice.setRawAmount(round(invoice.getRawAmount()));
        invoice.setDiscountAmount(round(invoice.getDiscountAmount()));

        invoice.setTransactionalRawAmount(round(invoice.getTransactionalRawAmount()));
        invoice.setTransactionalAmountWithoutTaxBeforeDiscount(round(invoice.getTransactionalAmountWithoutTaxBeforeDiscount()));
        invoice.setTransactionalDiscountAmount(round(invoice.getTransactionalDiscountAmount()));

        for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            // Le libellé d'une ligne de remise reprend celui de la ligne remisée
            if (ARTICLE_REMISES.equals(invoiceLine.getAccountingArticle().getCode())
                && invoiceLine.getQuantity() != null
                && invoiceLine.getQuantity().compareTo(BigDecimal.ZERO) >= 0) {
                // The discount line label is the article description, " - ", then the label of the
                // discounted line, which must be set on such lines.
                invoiceLine.setLabel(invoiceLine.getAccountingArticle().getDescription()
                    + " - " + invoiceLine.getDiscountedInvoiceLine().getLabel());
            }

            //On supprime les decimaux des facture lines.
            invoiceLine.setAmountWithoutTax(round(invoiceLine.getAmountWithoutTax()));
            //Si le champ cf_amount_before_ristourne n'est pas vide je recupere sa valeur pour l'utiliser dans le calcul des differents taux
            Object amountBeforeRistourne = invoiceLine.getCfValue("cf_amount_before_ristourne");
            // The tax base is the amount before ristourne when one is recorded, so a ristourned
            // line keeps the tax of its full amount. Example: amount 700, amount before ristourne
            // 1000, rate 16 gives tax 160.00 and an amount with tax of 860. Each line needs a tax
            // rate here.
            BigDecimal amountTax = (amountBeforeRistourne != null ? new BigDecimal(amountBeforeRistourne.toString()) : invoiceLine.getAmountWithoutTax())
                .multiply(invoiceLine.getTaxRate())
                .divide(new BigDecimal(100), 2, RoundingModeEnum.NEAREST.getRoundingMode());
            invoiceLine.setAmountTax(amountTax);
            invoiceLine.setAmountWithTax(round(invoiceLine.getAmountWithoutTax().add(amountTax)));

            invoiceLine.setRawAmount(round(invoiceLine.getRawAmount()));
            invoiceLine.setDiscountAmount(round(invoiceLine.getDiscountAmount()));

            // Transactional tax uses the rounded transactional amount rather than the amount
            // before ristourne; the transactional amount must be set.
            invoiceLine.setTransactionalAmountWithoutTax(round(invoiceLine.getTransactionalAmountWithoutTax()));
            amountTax = invoiceLine.getTransactionalAmountWithoutTax()
                .multiply(invoiceLine.getTaxRate())
                .divide(new BigDecimal(100), 2, RoundingModeEnum.NEAREST.getRoundingMode());
            invoiceLine.setTransactionalAmountTax(amountTax);
            invoiceLine.setTransactionalAmountWithTax(round(invoiceLine.getTransactionalAmountWithoutTax()
                .add(amountTax)));

            invoiceLine.setTransactionalRawAmount(round(invoiceLine.getTransactionalRawAmount()));
            invoiceLine.setTransactionalDiscountAmount(round(invoiceLine.getTransactionalDiscountAmount()));

            invoiceLineService.update(invoiceLine);
        }

        recalculateInvoiceAmounts(invoice);
    }

    /**
     * Reprices energy purchase lines with the PROD_RACHAT_EAi service instances. Duplicates are
     * removed first, then each line is either repriced by the instance covering it or split across
     * instances by day.
     */
    private void applyTarifRachatEnergie(Invoice invoice) {
        // Each PROD_RACHAT_EAi ServiceInstance prices the part of the purchase
        // line it covers, with its own unit rate (AmountPS).
        List<InvoiceLine> rachatLines = invoice.getInvoiceLines().stream()
            .filter(line -> line.getAccountingArticle() != null
                && line.getAccountingArticle().getCode() != null
                && line.getAccountingArticle().getCode().matches(RACHAT_ENERGIE_ARTICLE_REGEXP))
            .collect(Collectors.toList());
        if (rachatLines.isEmpty()) {
            return;
        }

        List<ServiceInstance> serviceInstances = getServiceInstancesByCode(invoice, PROD_RACHAT_SERVICE_CODE);
        if (serviceInstances.isEmpty()) {
            return;
        }

        // Collapse purchase lines identical on article / from / to before splitting,
        // otherwise the same period would be billed twice.
        rachatLines = dedupRachatLines(invoice, rachatLines);

        for (InvoiceLine sourceLine : rachatLines) {
            splitRachatLineByServiceInstances(invoice, sourceLine, serviceInstances);
        }

        // Refresh the invoice-level totals after the line splitting.
        recalculateInvoiceAmounts(invoice);
    }

    /**
     * Removes duplicated purchase lines (same article, same validity period) so
     * that splitRachatLineByServiceInstances never bills the same period twice.
     */
    private List<InvoiceLine> dedupRachatLines(Invoice invoice, List<InvoiceLine> rachatLines) {
        // Keeps the first line for each article/start/end key; later ones are removed from the
        // invoice and from persistence, with a single commit.
        Map<String, InvoiceLine> uniqueByPeriod = new LinkedHashMap<>();
        List<InvoiceLine> duplicates = new ArrayList<>();
        for (InvoiceLine line : rachatLines) {
            if (uniqueByPeriod.putIfAbsent(rachatPeriodKey(line), line) != null) {
                duplicates.add(line);
            }
        }
        if (!duplicates.isEmpty()) {
            for (InvoiceLine duplicate : duplicates) {
                if (invoice.getInvoiceLines() != null) {
                    invoice.getInvoiceLines().remove(duplicate);
                }
                invoiceLineService.remove(duplicate);
            }
            invoiceService.commit();
        }
        return new ArrayList<>(uniqueByPeriod.values());
    }

    /**
     * Builds a key from the article code and the start and end instants in milliseconds, with
     * "null" for a missing bound.
     */
    private String rachatPeriodKey(InvoiceLine line) {
        DatePeriod validity = line.getValidity();
        String article = line.getAccountingArticle() != null ? line.getAccountingArticle().getCode() : "";
        Date from = validity != null ? validity.getFrom() : null;
        Date to = validity != null ? validity.getTo() : null;
        return article + "|"
            + (from != null ? from.getTime() : "null") + "|"
            + (to != null ? to.getTime() : "null");
    }

    /**
     * When an instance covers the whole line validity, the first such instance in list order
     * reprices the line in place. Otherwise the line is cut into instance segments and uncovered
     * gaps, its quantity is shared by inclusive days, the first segment is written on the line and
     * the others on new lines. Example: 300 from day 1 to day 30, with instances on days 1–10 and
     * 16–30, gives 100.0000 (days 1–10), 50.0000 at zero price (days 11–15) and 150 (days 16–30).
     */
    private void splitRachatLineByServiceInstances(Invoice invoice, InvoiceLine sourceLine,
                                                   List<ServiceInstance> serviceInstances) {
        DatePeriod lineValidity = sourceLine.getValidity();
        if (lineValidity == null) {
            return;
        }

        Optional<ServiceInstance> containingInstance = serviceInstances.stream()
            .filter(serviceInstance -> periodContains(serviceInstancePeriod(serviceInstance), lineValidity))
            .findFirst();
        if (containingInstance.isPresent()) {
            applyRachatSegment(sourceLine, new RachatSegment(containingInstance.get(), lineValidity),
                safe(sourceLine.getQuantity()));
            invoiceLineService.update(sourceLine);
            return;
        }

        List<RachatSegment> segments = buildRachatSegments(lineValidity, serviceInstances);
        if (segments.isEmpty()) {
            return;
        }

        long totalDays = segments.stream()
            .mapToLong(segment -> daysInclusive(segment.overlap.getFrom(), segment.overlap.getTo()))
            .sum();
        if (totalDays <= 0) {
            return;
        }

        BigDecimal sourceQuantity = safe(sourceLine.getQuantity());
        List<DatePeriod> overlaps = segments.stream()
            .map(segment -> segment.overlap)
            .collect(Collectors.toList());
        List<BigDecimal> quantities = prorateQuantity(sourceQuantity, overlaps, totalDays);

        // Le 1er segment réutilise la ligne facture existante, les segments suivants
        // sont des copies de la ligne source. Un segment sans ServiceInstance
        // (trou entre 2 SIs) est valorisé à zéro.
        applyRachatSegment(sourceLine, segments.get(0), quantities.get(0));
        invoiceLineService.update(sourceLine);

        for (int i = 1; i < segments.size(); i++) {
            InvoiceLine newInvoiceLine = EpiInvoiceLineService.initInvoiceLine(invoice,
                sourceLine.getSubscription(), sourceLine);
            // New lines copy the discount plan but get no applyDiscount call here.
            newInvoiceLine.setDiscountPlan(sourceLine.getDiscountPlan());
            applyRachatSegment(newInvoiceLine, segments.get(i), quantities.get(i));
            invoiceLineService.create(newInvoiceLine);
            if (invoice.getInvoiceLines() != null) {
                invoice.getInvoiceLines().add(newInvoiceLine);
            }
        }
    }

    /**
     * Builds the instance overlaps with the line, sorted by start, and fills each gap before an
     * overlap, and after the last one up to the line end, with an instance-less segment. The
     * cursor is the day after the furthest covered end and only moves forward, so overlapping
     * instances create no gap while each keeps its own segment.
     */
    private List<RachatSegment> buildRachatSegments(DatePeriod lineValidity,
                                                    List<ServiceInstance> serviceInstances) {
        List<RachatSegment> covered = serviceInstances.stream()
            .map(serviceInstance -> {
                DatePeriod overlap = intersectInclusive(lineValidity, serviceInstancePeriod(serviceInstance));
                return overlap == null ? null : new RachatSegment(serviceInstance, overlap);
            })
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing((RachatSegment segment) -> segment.overlap.getFrom(),
                Comparator.nullsLast(Comparator.naturalOrder())))
            .collect(Collectors.toList());

        List<RachatSegment> segments = new ArrayList<>();
        Date cursor = lineValidity.getFrom();
        for (RachatSegment segment : covered) {
            Date segmentFrom = segment.overlap.getFrom();
            Date segmentTo = segment.overlap.getTo();
            if (cursor != null && segmentFrom != null && cursor.before(segmentFrom)) {
                segments.add(new RachatSegment(null, new DatePeriod(cursor, Utils.addDayToDate(segmentFrom, -1))));
            }
            segments.add(segment);
            if (segmentTo != null) {
                cursor = cursor == null || !Utils.addDayToDate(segmentTo, 1).before(cursor)
                    ? Utils.addDayToDate(segmentTo, 1)
                    : cursor;
            }
        }
        Date lineTo = lineValidity.getTo();
        // A trailing gap is added only when coverage stops before the line end.
        if (cursor != null && lineTo != null && !cursor.after(lineTo)) {
            segments.add(new RachatSegment(null, new DatePeriod(cursor, lineTo)));
        }
        return segments;
    }

    /**
     * Container bounds that are null are open; where the container has a bound, the inner period
     * must have a bound on the right side of it.
     */
    private boolean periodContains(DatePeriod container, DatePeriod inner) {
        if (container == null || inner == null) {
            return false;
        }
        boolean startOk = container.getFrom() == null
            || (inner.getFrom() != null && !container.getFrom().after(inner.getFrom()));
        boolean endOk = container.getTo() == null
            || (inner.getTo() != null && !container.getTo().before(inner.getTo()));
        return startOk && endOk;
    }

    /**
     * The unit price is the negated absolute AmountPS, so the amount is negative for a positive
     * quantity: 0.12 becomes −0.12, and 100 units give −12. A gap, or an instance without
     * AmountPS, is priced at zero.
     */
    private void applyRachatSegment(InvoiceLine invoiceLine, RachatSegment segment, BigDecimal quantity) {
        invoiceLine.setValidity(new DatePeriod(segment.overlap.getFrom(), segment.overlap.getTo()));
        invoiceLine.setQuantity(quantity);
        BigDecimal unitPrice = segment.serviceInstance != null && segment.serviceInstance.getAmountPS() != null
            ? segment.serviceInstance.getAmountPS().abs().negate()
            : java.math.BigDecimal.ZERO;
        invoiceLine.setUnitPrice(unitPrice);
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, unitPrice.multiply(quantity));
    }

    /**
     * A slice of a purchase line, priced with the unit rate (AmountPS) of its
     * ServiceInstance; the ServiceInstance is null for an uncovered gap.
     */
    private static class RachatSegment {
        private final ServiceInstance serviceInstance;
        private final DatePeriod overlap;

        private RachatSegment(ServiceInstance serviceInstance, DatePeriod overlap) {
            this.serviceInstance = serviceInstance;
            this.overlap = overlap;
        }
    }

    /**
     * Each slice but the last gets total × days / totalDays at 4 decimals, and the last takes the
     * remainder so the slices add up exactly: 100 over three one-day slices gives 33.3333, 33.3333
     * and 33.3334.
     */
    private List<BigDecimal> prorateQuantity(BigDecimal totalQuantity, List<DatePeriod> overlaps, long totalDays) {
        List<BigDecimal> quantities = new ArrayList<>();
        BigDecimal allocated = BigDecimal.ZERO;
        for (int i = 0; i < overlaps.size(); i++) {
            if (i == overlaps.size() - 1) {
                quantities.add(totalQuantity.subtract(allocated));
            } else {
                long days = daysInclusive(overlaps.get(i).getFrom(), overlaps.get(i).getTo());
                BigDecimal quantity = totalQuantity.multiply(BigDecimal.valueOf(days))
                    .divide(BigDecimal.valueOf(totalDays), 4, RoundingMode.HALF_UP);
                quantities.add(quantity);
                allocated = allocated.add(quantity);
            }
        }
        return quantities;
    }

    /**
     * Same selection as getSubventionServiceInstances but without date filters; the segment logic
     * handles the dates.
     */
    private List<ServiceInstance> getServiceInstancesByCode(Invoice invoice, String code) {
        return Optional.ofNullable(OCUtils.getSubscription(invoice))
            .map(subscriptionService::refreshOrRetrieve)
            .map(Subscription::getServiceInstances)
            .orElse(Collections.emptyList())
            .stream()
            .filter(Objects::nonNull)
            .filter(serviceInstance -> code.equals(serviceInstance.getCode()))
            .collect(Collectors.toList());
    }

    /**
     * A service instance is active from its subscription date to its effective end, a null end
     * being open.
     */
    private DatePeriod serviceInstancePeriod(ServiceInstance serviceInstance) {
        return new DatePeriod(serviceInstance.getSubscriptionDate(), OCUtils.getEffectiveEndDate(serviceInstance));
    }

    /**
     * Returns the overlap with inclusive ends, so one shared day gives a one-day period, whereas
     * intersectExclusive returns null for touching periods. Null bounds are open and are kept.
     */
    private DatePeriod intersectInclusive(DatePeriod p1, DatePeriod p2) {
        if (p1 == null || p2 == null) {
            return null;
        }
        Date from = laterOf(p1.getFrom(), p2.getFrom());
        Date to = earlierOf(p1.getTo(), p2.getTo());
        if (from != null && to != null && from.after(to)) {
            return null;
        }
        return new DatePeriod(from, to);
    }

    /**
     * A null argument counts as an absent bound, so the other one is returned.
     */
    private Date laterOf(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.after(b) ? a : b;
    }

    private Date earlierOf(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? a : b;
    }

    /**
     * Counts calendar days including both ends, in the default zone: day 1 to day 10 gives 10, the
     * same day gives 1, and a reversed or incomplete period gives 0.
     */
    private long daysInclusive(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        LocalDate f = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate t = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (t.isBefore(f)) {
            return 0;
        }
        return ChronoUnit.DAYS.between(f, t) + 1;
    }
    /**
     * Recalculates invoice amounts and tax InvoiceAgregates from the invoice lines.
     *
     * @param invoice Invoice for which the amounts must be recalculated
     */
    public void recalculateInvoiceAmounts(Invoice invoice) {
        if (invoice == null || invoice.getInvoiceLines() == null) {
            return;
        }

        // The invoice amount without tax is the plain sum of line amounts, not rounded; the tax
        // sums are rounded to whole numbers.
        BigDecimal totalHT = invoice.getInvoiceLines().stream()
            .filter(Objects::nonNull)
            .map(line -> safe(line.getAmountWithoutTax()))
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal totalTax = round(invoice.getInvoiceLines().stream()
            .filter(Objects::nonNull)
            .map(line -> safe(line.getAmountTax()))
            .reduce(BigDecimal.ZERO, BigDecimal::add));

        // Transactional sums fall back to the line's own amounts when the transactional ones are
        // missing.
        BigDecimal totalTransHT = invoice.getInvoiceLines().stream()
            .filter(Objects::nonNull)
            .map(line -> safe(line.getTransactionalAmountWithoutTax() != null
                ? line.getTransactionalAmountWithoutTax() : line.getAmountWithoutTax()))
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal totalTransTax = round(invoice.getInvoiceLines().stream()
            .filter(Objects::nonNull)
            .map(line -> safe(line.getTransactionalAmountTax() != null
                ? line.getTransactionalAmountTax() : line.getAmountTax()))
            .reduce(BigDecimal.ZERO, BigDecimal::add));

        invoice.setAmountWithoutTax(totalHT);
        invoice.setTransactionalAmountWithoutTax(totalTransHT);

        // Regrouper les lignes par taxe (ID) : une même facture peut contenir plusieurs taux de taxe.
        Map<Long, List<InvoiceLine>> linesByTax = invoice.getInvoiceLines().stream()
            .filter(Objects::nonNull)
            .filter(line -> line.getTax() != null)
            .collect(Collectors.groupingBy(line -> line.getTax().getId()));

        BigDecimal aggregatedTaxBaseAmount = BigDecimal.ZERO;
        BigDecimal aggregatedTax = BigDecimal.ZERO;
        BigDecimal aggregatedTransTax = BigDecimal.ZERO;
        boolean hasTaxAggregate = false;

        // 1) Mettre à jour les InvoiceAgregates de taxe existants.
        Set<Long> coveredTaxIds = new HashSet<>();
        if (invoice.getInvoiceAgregates() != null) {
            // Existing tax aggregates are refreshed from the lines carrying their tax, and an
            // aggregate whose tax has no lines is set to zero. Each aggregate must have a tax.
            for (InvoiceAgregate agg : invoice.getInvoiceAgregates()) {
                if (agg instanceof TaxInvoiceAgregate) {
                    TaxInvoiceAgregate taxAgg = (TaxInvoiceAgregate) agg;
                    Long taxId = taxAgg.getTax().getId();
                    coveredTaxIds.add(taxId);
                    List<InvoiceLine> lines = linesByTax.getOrDefault(taxId, Collections.emptyList());
                    applyTaxAggregateAmounts(taxAgg, lines);
                    taxInvoiceAgregateService.update(taxAgg);
                    aggregatedTaxBaseAmount = aggregatedTaxBaseAmount.add(safe(taxAgg.getAmountWithoutTax()));
                    aggregatedTax = aggregatedTax.add(safe(taxAgg.getAmountTax()));
                    aggregatedTransTax = aggregatedTransTax.add(safe(taxAgg.getTransactionalAmountTax()));
                    hasTaxAggregate = true;
                }
            }
        }

        // 2) Créer les InvoiceAgregates manquants pour les taxes présentes sur les lignes
        // mais absentes des InvoiceAgregates existants. TAX_00 n'obtient pas d'InvoiceAgregate.
        for (Map.Entry<Long, List<InvoiceLine>> entry : linesByTax.entrySet()) {
            if (coveredTaxIds.contains(entry.getKey())) {
                continue;
            }
            List<InvoiceLine> lines = entry.getValue();
            if (lines.isEmpty()) {
                continue;
            }
            InvoiceLine referenceLine = lines.get(0);
            Tax tax = referenceLine.getTax();
            // Lines with TAX_00, such as subsidy lines, get no new aggregate, so they stay out of
            // the aggregated base and tax.
            if (tax != null && TAX_ZERO_CODE.equals(tax.getCode())) {
                continue;
            }
            // The percent comes from the first line's tax rate, or else from the tax's own
            // percent.
            BigDecimal taxPercent = referenceLine.getTaxRate() != null
                ? referenceLine.getTaxRate()
                : safe(tax.getPercent());
            TaxInvoiceAgregate taxAgg = new TaxInvoiceAgregate(
                invoice.getBillingAccount(), tax, taxPercent, invoice);
            applyTaxAggregateAmounts(taxAgg, lines);
            taxInvoiceAgregateService.create(taxAgg);
            if (invoice.getInvoiceAgregates() == null) {
                invoice.setInvoiceAgregates(new ArrayList<>());
            }
            if (!invoice.getInvoiceAgregates().contains(taxAgg)) {
                invoice.getInvoiceAgregates().add(taxAgg);
            }
            coveredTaxIds.add(entry.getKey());
            aggregatedTaxBaseAmount = aggregatedTaxBaseAmount.add(safe(taxAgg.getAmountWithoutTax()));
            aggregatedTax = aggregatedTax.add(safe(taxAgg.getAmountTax()));
            aggregatedTransTax = aggregatedTransTax.add(safe(taxAgg.getTransactionalAmountTax()));
            hasTaxAggregate = true;
        }

        // With at least one tax aggregate, the base and tax come from the aggregates, where
        // ristourned lines count at their amount before ristourne; without any aggregate, the line
        // sums are used. The amount with tax is the line sum plus that tax in both cases.
        BigDecimal finalTaxBaseAmount = hasTaxAggregate ? aggregatedTaxBaseAmount : totalHT;
        BigDecimal finalTax = hasTaxAggregate ? aggregatedTax : totalTax;
        BigDecimal finalTransTax = hasTaxAggregate ? aggregatedTransTax : totalTransTax;

        invoice.setAmountWithoutTaxBeforeDiscount(finalTaxBaseAmount);
        invoice.setAmountTax(finalTax);
        invoice.setAmountWithTax(totalHT.add(finalTax));

        invoice.setTransactionalAmountWithoutTaxBeforeDiscount(finalTaxBaseAmount);
        invoice.setTransactionalAmountTax(finalTransTax);
        invoice.setTransactionalAmountWithTax(totalTransHT.add(finalTransTax));
    }

    /**
     * Recalcule les montants d'un TaxInvoiceAgregate donné à partir d'un ensemble de
     * InvoiceLines portant la même taxe.
     */
    private void applyTaxAggregateAmounts(TaxInvoiceAgregate taxAgg, List<InvoiceLine> lines) {
        // The base uses the amount before ristourne when one is recorded, while tax and amount
        // with tax are the lines' own. Transactional sums fall back to those values line by line,
        // and each total is rounded to a whole number.
        BigDecimal ht = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ttc = BigDecimal.ZERO;
        BigDecimal transHT = BigDecimal.ZERO;
        BigDecimal transTax = BigDecimal.ZERO;
        BigDecimal transTTC = BigDecimal.ZERO;
        for (InvoiceLine line : lines) {
            Object amountBeforeRistourne = line.getCfValue("cf_amount_before_ristourne");
            BigDecimal lHT = safe(amountBeforeRistourne != null
                ? new BigDecimal(amountBeforeRistourne.toString()) : line.getAmountWithoutTax());
            BigDecimal lTax = safe(line.getAmountTax());
            BigDecimal lTTC = safe(line.getAmountWithTax());
            ht = ht.add(lHT);
            tax = tax.add(lTax);
            ttc = ttc.add(lTTC);
            transHT = transHT.add(safe(line.getTransactionalAmountWithoutTax() != null
                ? line.getTransactionalAmountWithoutTax() : lHT));
            transTax = transTax.add(safe(line.getTransactionalAmountTax() != null
                ? line.getTransactionalAmountTax() : lTax));
            transTTC = transTTC.add(safe(line.getTransactionalAmountWithTax() != null
                ? line.getTransactionalAmountWithTax() : lTTC));
        }
        taxAgg.setAmountWithoutTax(round(ht));
        taxAgg.setAmountTax(round(tax));
        taxAgg.setAmountWithTax(round(ttc));
        taxAgg.setTransactionalAmountWithoutTax(round(transHT));
        taxAgg.setTransactionalAmountTax(round(transTax));
        taxAgg.setTransactionalAmountWithTax(round(transTTC));
    }

    /**
     * @param value Montant à contrôler
     * @return Montant sans nullité
     */
    private static BigDecimal safe(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * Rounds to a whole number with the NEAREST rounding mode, for example 12.6 to 13; null stays
     * null.
     */
    private BigDecimal round(BigDecimal what) {
        if (what == null) {
            return null;
        }
        what = what.setScale(0, RoundingModeEnum.NEAREST.getRoundingMode());
        return what;
    }

    /**
     * Strips the rule prefix from the reject reason of a rejected or suspect invoice
     *
     * @param invoice invoice
     */
    private void truncateRejectionReasonPrefix(Invoice invoice) {
        // Only REJECTED and SUSPECT invoices with a non-blank reason are changed. The prefix is
        // removed only when the reason starts with it exactly, and any text after it, including a
        // leading space, is kept.
        if (invoice != null && org.apache.commons.lang3.StringUtils.isNotBlank(invoice.getRejectReason())) {
            if (InvoiceStatusEnum.REJECTED == invoice.getStatus()) {
                invoice.setRejectReason(org.apache.commons.lang3.StringUtils.removeStart(invoice.getRejectReason(), "Rejected by rule"));
            } else if (InvoiceStatusEnum.SUSPECT == invoice.getStatus()) {
                invoice.setRejectReason(org.apache.commons.lang3.StringUtils.removeStart(invoice.getRejectReason(), "Suspected by rule"));
            }
        }
    }
}
