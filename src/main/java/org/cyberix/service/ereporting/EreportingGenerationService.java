package org.cyberix.service.ereporting;

import javax.ejb.Stateless;
import javax.inject.Inject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodHistory;
import org.cyberix.model.ereporting.EreportingPeriodRateTotal;
import org.cyberix.model.ereporting.EreportingPeriodStatusEnum;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.script.ereporting.EreportingGenerationScriptInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the end-to-end generation of a flux 10.3 e-reporting file for a
 * given seller and period.
 * <p>Coordinates calls across:</p>
 * <ul>
 *   <li>{@link EreportingSettingService} for resolving effective e-reporting settings</li>
 *   <li>{@link EreportingPeriodService} for period persistence and duplicate prevention</li>
 *   <li>{@link EreportingPeriodBoundsResolver} for resolving closed period bounds</li>
 *   <li>{@link EreportingLineSelectionService} for selecting reportable invoice lines</li>
 *   <li>{@link EreportingAggregationService} for aggregating lines into period totals</li>
 *   <li>{@link EreportingMarshallingService} for marshalling and validating the document</li>
 *   <li>{@link EreportingFilePublishingService} for writing the output file</li>
 * </ul>
 *
 * <h3>Fault tolerance</h3>
 * <p>When a {@link ValidationException} or {@link BusinessException} is thrown during
 * generation, the period is transitioned to {@link EreportingPeriodStatusEnum#ERROR}
 * status with a diagnostics message.</p>
 *
 * <h3>No partial file</h3>
 * <p>If the final file cannot be written, the temp file is deleted (via
 * {@link EreportingFilePublishingService}) so no partial file is left in the output
 * directory.</p>
 *
 * @see EreportingSettingService
 * @see EreportingPeriodService
 */
@Stateless
public class EreportingGenerationService {

    private static final Logger log = LoggerFactory.getLogger(EreportingGenerationService.class);

    /** The flux code for e-reporting flux 10.3. */
    private static final String FLUX_CODE_103 = "F10_3";

    @Inject
    private EreportingSettingService ereportingSettingService;

    @Inject
    private EreportingPeriodService ereportingPeriodService;

    @Inject
    private EreportingPeriodBoundsResolver periodBoundsResolver;

    @Inject
    private EreportingLineSelectionService lineSelectionService;

    @Inject
    private EreportingAggregationService aggregationService;

    @Inject
    private EreportingMarshallingService marshallingService;

    @Inject
    private EreportingFilePublishingService filePublishingService;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private EreportingPeriodHistoryService ereportingPeriodHistoryService;

    @Inject
    @CurrentUser
    private CyberixUser currentUser;

    /**
     * Generates a flux 10.3 e-reporting file for the given seller and the last
     * closed period, with origin {@code "job"}.
     * <p>This method:</p>
     * <ol>
     *   <li>Resolves the seller's effective e-reporting setting</li>
     *   <li>Returns null if the seller has no e-reporting VAT regime configured</li>
     *   <li>Resolves the last closed period via {@link EreportingPeriodBoundsResolver};
     *       returns null if the period is not yet closed (no period record created)</li>
     *   <li>Returns the existing period if one is already recorded for these bounds</li>
     *   <li>Otherwise creates a PENDING period via {@link EreportingPeriodService#create}</li>
     *   <li>Selects reportable lines and aggregates them</li>
     *   <li>Generates the XML document (marshal + validate, or via script)</li>
     *   <li>Writes the file to temp, populates statistics, and finalizes publication</li>
     * </ol>
     *
     * <p>On success: the period transitions PENDING → GENERATED → AVAILABLE, the
     * generated file path is set, and RateTotal statistics are populated.</p>
     *
     * <p>On failure: the period transitions to ERROR with a diagnostics message, no
     * partial file is left in the output directory.</p>
     *
     * @param seller the invoicing seller
     * @return the generated or already existing {@link EreportingPeriod}, or {@code null}
     *         if the period is not yet closed or the seller has no regime
     * @throws BusinessException if a critical infrastructure error occurs
     */
    public EreportingPeriod generateFlux103(Seller seller) throws BusinessException {
        // Every history record written by this run carries origin "job". The true flag only shows
        // up in the start log line.
        return generateFlux103Internal(seller, true, "job");
    }

    /**
     * Generates a flux 10.3 e-reporting file for the given seller and the last
     * closed period, with origin {@code "on-demand"}.
     * <p>Follows the same steps as {@link #generateFlux103}.</p>
     *
     * <p>On success: the period transitions PENDING → GENERATED → AVAILABLE, the
     * generated file path is set, and RateTotal statistics are populated.</p>
     *
     * <p>On failure: the period transitions to ERROR with a diagnostics message, no
     * partial file is left in the output directory.</p>
     *
     * @param seller the invoicing seller
     * @return the generated or already existing {@link EreportingPeriod}, or {@code null}
     *         if the seller has no e-reporting VAT regime configured or no closed period
     *         could be resolved
     * @throws BusinessException if a critical infrastructure error occurs
     */
    public EreportingPeriod generateForClosedPeriod(Seller seller) throws BusinessException {
        // Passing false changes nothing except the start log line. Both entry points resolve the
        // same last closed period from the current time.
        return generateFlux103Internal(seller, false, "on-demand");
    }

    /**
     * Shared implementation for {@link #generateFlux103} and
     * {@link #generateForClosedPeriod}.
     *
     * @param seller             the invoicing seller
     * @param requireWindowClosed  flag reported in the generation start log
     * @param origin             audit origin string stored on the period history record
     * @return the generated or already existing {@link EreportingPeriod}, or {@code null}
     *         if the period is not yet closed or the seller has no regime
     * @throws BusinessException if a critical infrastructure error occurs
     */
    private EreportingPeriod generateFlux103Internal(Seller seller, boolean requireWindowClosed,
            String origin) throws BusinessException {
        // A null seller returns null, the same result as "not applicable", and no period is
        // persisted.
        if (seller == null) {
            log.warn("generateFlux103Internal called with null seller");
            return null;
        }

        log.info("Starting flux 10.3 generation for seller={}, requireWindowClosed={}, origin={}",
                seller.getCode(), requireWindowClosed, origin);

        // Step 1: Resolve effective e-reporting settings for the seller
        EffectiveEreportingSetting effective = ereportingSettingService
                .resolveEffectiveSetting(seller);

        // A seller without a regime is dropped before any period lookup. No record is created for
        // it, not even an ERROR one.
        if (effective.getVatRegime() == null) {
            log.debug("Seller {} has no e-reporting VAT regime configured; excluded from generation",
                    seller.getCode());
            return null;
        }

        // Step 2: Resolve the last closed period bounds
        Optional<PeriodBounds> boundsOpt = periodBoundsResolver.resolveLastClosedPeriod(
                effective.getVatRegime(), new Date());
        // The resolver decides whether a period is closed from the current time. An empty result
        // persists nothing, so a later run can try again.
        if (!boundsOpt.isPresent()) {
            log.debug("Period not yet closed for seller {}; no period record created",
                    seller.getCode());
            return null;
        }
        PeriodBounds bounds = boundsOpt.get();

        Date periodStart = bounds.getStart();
        Date periodEnd = bounds.getEnd();

        // Step 3: Check for existing period (duplicate prevention via findByLookup())
        EreportingPeriod existing = ereportingPeriodService.findByLookup(seller, FLUX_CODE_103,
                periodStart, periodEnd);
        // An existing record is returned whatever its status, ERROR included. This method never
        // regenerates a period it has already recorded.
        if (existing != null) {
            log.debug("Flux 10.3 period already exists for seller={}, period=[{}, {}), "
                    + "status={}; returning existing record",
                    seller.getCode(), periodStart, periodEnd, existing.getStatus());
            return existing;
        }

        // Step 4: Create a PENDING period
        EreportingPeriod period = new EreportingPeriod();
        period.setSeller(seller);
        period.setFluxCode(FLUX_CODE_103);
        period.setPeriodStart(periodStart);
        period.setPeriodEnd(periodEnd);
        period.setStatus(EreportingPeriodStatusEnum.PENDING);
        period.setRegime(effective.getVatRegime().getCode());
        // The period is persisted before any work starts. Later failures therefore have a record
        // to move to ERROR, and the lookup above will find it on the next run.
        ereportingPeriodService.create(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.PENDING, origin);
        log.debug("Created PENDING period for seller={}, period=[{}, {}), regime={}",
                seller.getCode(), periodStart, periodEnd, period.getRegime());

        // Step 5: Select reportable lines
        List<InvoiceLine> lines = lineSelectionService.selectReportableLines(seller,
                periodStart, periodEnd);
        log.debug("Selected {} reportable lines for seller={}, period=[{}, {})",
                lines.size(), seller.getCode(), periodStart, periodEnd);

        // Step 6: Aggregate
        EreportingDocument document;
        // Only ValidationException from aggregation is turned into an ERROR status here.
        try {
            document = aggregationService.aggregate(seller, periodStart, periodEnd, FLUX_CODE_103,
                    lines);
        } catch (ValidationException e) {
            log.error("Aggregation failed for seller={}, period=[{}, {}): {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            transitionToError(period, e.getMessage(), origin);
            return period;
        }

        // Step 7: Generate the file bytes (marshal + validate, or via script)
        byte[] fileBytes;
        try {
            // A configured script takes precedence over marshalling. The pinned schema version is
            // only used when no script is set.
            if (effective.getGenerationScript() != null) {
                fileBytes = invokeGenerationScript(effective.getGenerationScript(), document,
                        seller, periodStart, periodEnd);
                // A null or empty result from the script is rejected here, because an empty array
                // would otherwise be written out as an empty file.
                if (fileBytes == null || fileBytes.length == 0) {
                    throw new ValidationException(
                            "The configured generation script failed to produce a valid "
                                    + "output; period set to error.",
                            "ereportingPeriod.generation.scriptFailed");
                }
            } else {
                fileBytes = marshallingService.marshalAndValidate(document,
                        effective.getVatRegime().getPinnedSchemaVersion());
            }
        } catch (BusinessException e) {
            log.error("Marshalling/script generation failed for seller={}, period=[{}, {}): {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            transitionToError(period, e.getMessage(), origin);
            return period;
        }

        // Step 8: Write to temp file
        String fileName;
        String tempFilePath;
        try {
            // The file name is resolved once here and reused by finalizePublish, so the temp file
            // and the final target always agree on it.
            fileName = filePublishingService.resolveFileName(
                    effective.getFileNameEL(), seller, FLUX_CODE_103, periodStart, periodEnd);
            tempFilePath = filePublishingService.writeToTemp(fileBytes, effective.getOutputPath(),
                    fileName);
        } catch (BusinessException e) {
            log.error("File write to temp failed for seller={}, period=[{}, {}): {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            transitionToError(period, e.getMessage(), origin);
            return period;
        }

        // Step 8.5: Transition to GENERATED and populate statistics
        period.setStatus(EreportingPeriodStatusEnum.GENERATED);

        // Statistics are built from the aggregated document rather than from the raw lines. This
        // is the same whether the bytes came from the script or from marshalling.
        int totalCount = 0;
        Map<String, PeriodTotalAccumulator> periodTotalsMap = new HashMap<>();

        for (TransactionsBucket txBucket : document.getBuckets()) {
            for (RateBucket rateBucket : txBucket.getRateBuckets()) {
                totalCount += rateBucket.getTransactionCount();

                // BigDecimal.toString depends on scale, so rates of 20.0 and 20.00 produce
                // different keys and separate totals. For example, a category, rate 20.00 and
                // debit option true give "<NAME>|20.00|true".
                String key = txBucket.getCategoryCode().name() + "|"
                        + rateBucket.getVatRate().toString() + "|"
                        + rateBucket.isDebitOption();

                // Rate buckets from different transaction buckets that share category, rate and
                // debit option are merged into one accumulator. The rate instance of the first
                // such bucket is the one kept.
                PeriodTotalAccumulator acc = periodTotalsMap.computeIfAbsent(key,
                        k -> new PeriodTotalAccumulator(txBucket.getCategoryCode(),
                                rateBucket.getVatRate(), rateBucket.isDebitOption()));

                acc.add(rateBucket.getAmountHT(), rateBucket.getAmountVAT(),
                        rateBucket.getTransactionCount());
            }
        }

        // This equals the sum of the counts stored on the rate totals, since both are fed from the
        // same buckets.
        period.setTransactionCount(totalCount);

        for (PeriodTotalAccumulator acc : periodTotalsMap.values()) {
            EreportingPeriodRateTotal rateTotal = new EreportingPeriodRateTotal();
            rateTotal.updateAudit(currentUser);
            rateTotal.setCategoryCode(acc.categoryCode);
            rateTotal.setVatRate(acc.vatRate);
            rateTotal.setHtAmount(acc.htAmount);
            rateTotal.setVatAmount(acc.vatAmount);
            rateTotal.setTransactionCount(acc.count);
            rateTotal.setDebitOption(acc.debitOption);
            period.addRateTotal(rateTotal);
        }

        // One update persists the GENERATED status, the count and the rate totals together, before
        // the file is finalized. If finalizing fails, the ERROR period still carries these
        // statistics.
        ereportingPeriodService.update(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.GENERATED, origin);
        log.debug("Transitioned period to GENERATED for seller={}, period=[{}, {}), "
                + "transactionCount={}", seller.getCode(), periodStart, periodEnd, totalCount);

        // Step 9: Finalize publication (atomic move + read-only)
        String generatedFilePath;
        try {
            // The temp file already sits in the output directory at this point. finalizePublish
            // deletes it if the move fails.
            generatedFilePath = filePublishingService.finalizePublish(tempFilePath,
                    effective.getOutputPath(), fileName);
        } catch (BusinessException e) {
            log.error("File finalization failed for seller={}, period=[{}, {}): {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            transitionToError(period, e.getMessage(), origin);
            return period;
        }

        // AVAILABLE and the file path are set only after the move has succeeded.
        period.setStatus(EreportingPeriodStatusEnum.AVAILABLE);
        period.setGeneratedFilePath(generatedFilePath);
        ereportingPeriodService.update(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.AVAILABLE, origin);
        log.info("Successfully generated flux 10.3 for seller={}, period=[{}, {}), file={}",
                seller.getCode(), periodStart, periodEnd, generatedFilePath);

        return period;
    }

    /**
     * Invokes the configured generation script via {@link ScriptInstanceService} and returns
     * the file bytes produced by the script.
     * <p>The context map passed to the script is populated with:</p>
     * <ul>
     *   <li>{@code ERE_DOCUMENT} — the aggregated {@link EreportingDocument}</li>
     *   <li>{@code SELLER} — the invoicing seller</li>
     *   <li>{@code PERIOD_START} — period start date</li>
     *   <li>{@code PERIOD_END} — period end date (exclusive)</li>
     * </ul>
     *
     * @param scriptInstance the generation script to invoke
     * @param document       the aggregated e-reporting document
     * @param seller         the invoicing seller
     * @param periodStart    period start date
     * @param periodEnd      period end date (exclusive)
     * @return the file bytes produced by the script
     * @throws BusinessException if the script cannot be loaded or fails during execution
     */
    private byte[] invokeGenerationScript(ScriptInstance scriptInstance,
            EreportingDocument document, Seller seller, Date periodStart, Date periodEnd)
            throws BusinessException {
        log.debug("Invoking generation script: {}", scriptInstance.getCode());

        // These key names are what a generation script reads. Renaming any of them breaks existing
        // scripts.
        Map<String, Object> context = new HashMap<>();
        context.put("ERE_DOCUMENT", document);
        context.put("SELLER", seller);
        context.put("PERIOD_START", periodStart);
        context.put("PERIOD_END", periodEnd);

        EreportingGenerationScriptInterface scriptInterface =
                (EreportingGenerationScriptInterface) scriptInstanceService.getScriptInstance(
                        scriptInstance.getCode());

        // A script that cannot be loaded is reported with the same scriptFailed key as a script
        // that produces no output.
        if (scriptInterface == null) {
            throw new ValidationException(
                    "Script instance '" + scriptInstance.getCode() + "' could not be loaded",
                    "ereportingPeriod.generation.scriptFailed");
        }

        return scriptInterface.generate(context);
    }

    /**
     * Transitions the period to ERROR status with the given diagnostics message and
     * persists the update.
     *
     * @param period     the period to transition
     * @param diagnostics the diagnostics message
     * @param origin     the origin string stored on the history record
     */
    private void transitionToError(EreportingPeriod period, String diagnostics, String origin) {
        // Any earlier diagnostics are overwritten. Rate totals and counts already set on the
        // period are kept.
        period.setStatus(EreportingPeriodStatusEnum.ERROR);
        period.setErrorDiagnostics(diagnostics);
        ereportingPeriodService.update(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.ERROR, origin);
        log.debug("Transitioned period to ERROR for seller={}, period=[{}, {}), diagnostics={}",
                period.getSeller().getCode(), period.getPeriodStart(), period.getPeriodEnd(),
                diagnostics);
    }

    /**
     * Creates an {@link org.cyberix.model.ereporting.EreportingPeriodHistory} record for
     * the given period and status transition, persists it, then adds it to the period's
     * history collection.
     *
     * @param period the period that was transitioned
     * @param status the status the period transitioned to (PENDING, GENERATED, AVAILABLE, ERROR)
     * @param origin the origin string identifying what triggered this transition (job or on-demand)
     */
    private void addHistoryRecord(EreportingPeriod period, EreportingPeriodStatusEnum status,
            String origin) {
        // The status is stored as the enum name. The event date is taken at each transition, so
        // the records of one run follow the order PENDING, GENERATED, then AVAILABLE or ERROR.
        EreportingPeriodHistory history = new EreportingPeriodHistory();
        history.setStatus(status.name());
        history.setEventDate(new Date());
        history.setOrigin(origin);
        ereportingPeriodHistoryService.create(history);
        period.addPeriodHistory(history);
    }

    /**
     * Mutable accumulator for building {@link EreportingPeriodRateTotal} records from
     * aggregated {@link RateBucket} statistics.
     */
    private static class PeriodTotalAccumulator {

        final EreportingCategoryCodeEnum categoryCode;
        final BigDecimal vatRate;
        final boolean debitOption;
        /**
         * Amounts start at zero, so an accumulator fed by a single bucket ends up holding exactly
         * that bucket's values.
         */
        BigDecimal htAmount = BigDecimal.ZERO;
        BigDecimal vatAmount = BigDecimal.ZERO;
        int count = 0;

        PeriodTotalAccumulator(EreportingCategoryCodeEnum categoryCode, BigDecimal vatRate,
                boolean debitOption) {
            this.categoryCode = categoryCode;
            this.vatRate = vatRate;
            this.debitOption = debitOption;
        }

        /**
         * BigDecimal.add keeps the larger scale. For example, 10.5 plus 2.25 gives 12.75, and 1.0
         * plus 2 gives 3.0.
         */
        void add(BigDecimal ht, BigDecimal vat, int cnt) {
            this.htAmount = this.htAmount.add(ht);
            this.vatAmount = this.vatAmount.add(vat);
            this.count += cnt;
        }
    }
}
