/*
 * Builds a semicolon-delimited CSV report with one row per invoice of a billing run and writes it
 * as UTF-8 to the path made from the context entries DIR and FILENAME. execute resolves the
 * billing run, writes the header row, then asks createInvoiceReport for each invoice's row.
 * createInvoiceReport fills an InvoiceReportData builder from the invoice, its subscription,
 * earlier invoices, custom fields and the meter reading reached through the EDR of the first
 * invoice line. That reading is fetched once and reused for the reading columns, the meter-change
 * check, the energy columns and the estimated-invoice count. The invoice count is put back into
 * the context as LINE_COUNT.
 */
package eec.epi.scripts.factu;

import eec.epi.OCUtils;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.factu.dto.InvoiceReportData;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.CsvBuilder;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.repository.BillingRunServiceRepository;
import org.cyberix.repository.InvoiceLineRepository;
import org.cyberix.repository.InvoiceRepository;
import org.cyberix.repository.ReleveRepository;
import org.cyberix.service.EncodedFileWriter;
import org.cyberix.service.EpiEdrService;
import org.cyberix.service.Formatter;
import org.cyberix.service.InvoiceSummary;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.Period;
import org.cyberix.service.script.finance.ReportExtractScript;

/**
 * Runs with a context map: it reads billingRunId, DIR and FILENAME, and writes LINE_COUNT.
 */
public class BillingRunInvoicesReportScript extends ReportExtractScript {

    /**
     * The value may be any object whose toString parses as a long; when it is absent or 0, the
     * last executed billing run is used instead.
     */
    private static final String BILLING_RUN_ID_CONTEXT_LABEL = "billingRunId";

    /**
     * Custom field codes, read through getCfValue on a subscription or a customer account.
     */
    private static final String CF_CODE_EXPLOITATION = "cf_code_exploitation";
    private static final String CF_CODE_TARIF_SPECIAL = "cf_code_tarif_special";
    private static final String CF_CODE_RISTOURNE = "cf_code_ristourne";
    private static final String CF_JOUR_PRELEVEMENT = "cf_jour_prelevement";
    private static final String CF_PRIX_RACHAT_ENERGIE = "cf_code_tarif_special";
    private static final String CF_PUISSANCE_SOUSCRITE = "cf_puissance_souscrite";

    private static final String DELIMITER = ";";
    /**
     * Formats instants as zero-padded year-month-day in the JVM default time zone, so the same
     * instant can give a different day on servers set to other zones.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    private static final String MONTH_PATTERN = "MM";
    private static final String YEAR_PATTERN = "yyyy";
    private static final int FIRST = 0;

    /**
     * The trailing % lets these patterns go to the repository query as they are;
     * findLinesStartingWith strips it to match labels by prefix in memory.
     */
    private static final String ENERGY_LINE_LABEL_PATTERN = "Energie%";
    private static final String MUNICIPAL_LINE_LABEL_PATTERN = "Part de Taxe communale%";
    private static final String RACHAT_ENERGY_LABEL_PATTERN = "Rachat Energie%";
    private static final String SUBVENTION_LABEL_PATTERN = "Subvention%";

    /**
     * Services are looked up by simple class name when the script is constructed, through the
     * inherited getServiceInterface.
     */
    private final BillingRunServiceRepository billingRunServiceRepository = (BillingRunServiceRepository) getServiceInterface(BillingRunServiceRepository.class.getSimpleName());
    private final InvoiceLineRepository invoiceLineRepository = (InvoiceLineRepository) getServiceInterface(InvoiceLineRepository.class.getSimpleName());
    private final InvoiceRepository invoiceRepository = (InvoiceRepository) getServiceInterface(InvoiceRepository.class.getSimpleName());
    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());
    private final ReleveRepository releveRepository = (ReleveRepository) getServiceInterface(ReleveRepository.class.getSimpleName());
    private final EpiEdrService epiEdrService = (EpiEdrService) getServiceInterface(EpiEdrService.class.getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        try {
            BillingRun billingRun = resolveBillingRun(context);
            CsvBuilder csvBuilder = new CsvBuilder(DELIMITER, false);
            csvBuilder.appendValues(InvoiceReportData.HEADERS).startNewLine();
            for (Invoice invoice : billingRun.getInvoices()) {
                // Each row is joined into one string with the same delimiter as the header and
                // appended as a single value, so its columns follow the order of
                // InvoiceReportData.HEADERS.
                csvBuilder.appendValue(createInvoiceReport(billingRun, invoice, OCUtils.getSubscription(invoice)).buildLine(DELIMITER)).startNewLine();
            }
            // context.get returns Object, so a missing DIR or FILENAME is concatenated as the text
            // "null" rather than failing here.
            String absoluteFileName = context.get("DIR") + File.separator + context.get("FILENAME");
            EncodedFileWriter writer = new EncodedFileWriter(StandardCharsets.UTF_8);
            writer.toFile(csvBuilder.toString(), absoluteFileName);
            // Counts invoices only; the header row is not included.
            context.put("LINE_COUNT", billingRun.getInvoices().size());
            log.debug("BillingRun report file generated:{}", absoluteFileName);
        } catch (BusinessException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new BusinessException(exception.getMessage(), exception);
        }
    }

    /**
     * Example: billingRunId "42" looks up run 42 and fails with ScriptBusinessException if none
     * exists, "0" or no entry falls back to the last executed run, and a non-numeric value throws
     * NumberFormatException, which execute wraps.
     */
    private BillingRun resolveBillingRun(Map<String, Object> context) throws BusinessException {
        BillingRun billingRun = null;
        Object billingRunId = context.getOrDefault(BILLING_RUN_ID_CONTEXT_LABEL, null);
        if (billingRunId != null && Long.parseLong(billingRunId.toString()) != 0) {
            billingRun = Optional.ofNullable(billingRunServiceRepository.findById(Long.valueOf(billingRunId.toString())))
                    .orElseThrow(() -> new ScriptBusinessException("Billing run introuvable pour l'identifiant : " + billingRunId));
        }
        if (billingRun == null) {
            billingRun = billingRunServiceRepository.findLastExecutedBillingRun().orElse(null);
        }
        if (billingRun == null) {
            throw new ScriptBusinessException("Aucun billing run trouvé pour générer le rapport");
        }
        return billingRun;
    }

    /**
     * The reading found through the first invoice line is reused further down, so its lookup must
     * come before the meter-change, energy and estimated-count steps.
     */
    private InvoiceReportData createInvoiceReport(BillingRun billingRun, Invoice invoice, Subscription subscription) {

        InvoiceReportData.InvoiceReportDataBuilder builder = InvoiceReportData.builder();

        // The last-invoice summaries come oldest first; newest first they are read by position:
        // 0 is M-1, 1 is M-2 and 2 is N-1. A shorter list leaves the missing amounts null.
        List<InvoiceSummary> lastInvoiceInfo = invoiceValidationService.getLastInvoices(invoice.getInvoiceDate(), invoice.getBillingAccount().getId());
        // reverse works in place, so the service must return a mutable list. Example: with only
        // two summaries, positions 0 and 1 give the M-1 and M-2 amounts, and n1Amount stays null.
        Collections.reverse(lastInvoiceInfo);

        BigDecimal m1Amount = Optional.ofNullable(getInvoiceInfo(lastInvoiceInfo, 0)).map(InvoiceSummary::getAmountWithoutTax).orElse(null);
        BigDecimal m2Amount = Optional.ofNullable(getInvoiceInfo(lastInvoiceInfo, 1)).map(InvoiceSummary::getAmountWithoutTax).orElse(null);
        BigDecimal n1Amount = Optional.ofNullable(getInvoiceInfo(lastInvoiceInfo, 2)).map(InvoiceSummary::getAmountWithoutTax).orElse(null);

        builder.m1Amount(Formatter.format(m1Amount));
        builder.m2Amount(Formatter.format(m2Amount));
        builder.n1Amount(Formatter.format(n1Amount));
        // With a null N-1 or M-1 amount, diffAndVariation leaves the comparison column as an empty
        // string.
        builder.diffAmountMN1AndVariation(diffAndVariation(invoice.getAmountWithoutTax(), n1Amount));
        builder.diffAmountMM1AndVariation(diffAndVariation(invoice.getAmountWithoutTax(), m1Amount));

        // The subscription may be null, so exploitation and police fall back to empty strings;
        // getCfValue checks for null itself on the later calls.
        builder.exploitation(subscription != null ? getCfValue(subscription, CF_CODE_EXPLOITATION) : "");
        builder.police(subscription != null ? subscription.getCode() : "");

        // Year and month come from the billing run's last transaction date, not from the invoice
        // date.
        builder.invoiceYear(Formatter.format(billingRun.getLastTransactionDate(), YEAR_PATTERN));
        builder.invoiceMonth(Formatter.format(billingRun.getLastTransactionDate(), MONTH_PATTERN));

        // Only the first invoice line is used to reach the EDR and its meter reading.
        InvoiceLine invoiceLine = invoice.getInvoiceLines() != null && !invoice.getInvoiceLines().isEmpty() ? invoice.getInvoiceLines().get(FIRST) : null;
        Optional<Releve> optionalReleve = getReleveBy(invoiceLine);
        // Without a reading, the lot, tour, type, date and code columns stay unset on the builder.
        optionalReleve.ifPresent(releve -> addReleveInfo(builder, releve));

        builder.offer(invoice.getInvoiceLines() != null && !invoice.getInvoiceLines().isEmpty()
                ? invoice.getInvoiceLines().get(FIRST).getOfferTemplate() != null ? invoice.getInvoiceLines().get(FIRST).getOfferTemplate().getCode() : "" : "");
        builder.specialPriceCode(getCfValue(subscription, CF_CODE_TARIF_SPECIAL));
        builder.codeRistourne(getCfValue(subscription, CF_CODE_RISTOURNE));

        // With no reading the current meter number is blank, so the result is "Non".
        final boolean meterChanged = hasMeterChangedSinceLastInvoice(invoice, optionalReleve.orElse(null));
        builder.meterChanged(mapToFrench(meterChanged));

        addPsInfo(subscription, builder);

        // The repository filters by the four label patterns. groupingBy keys on the exact label,
        // so labels that share a prefix form separate groups, and findLinesStartingWith merges
        // them back together.
        Map<String, List<InvoiceLine>> invoiceLinesGroup = invoiceLineRepository
                .findInvoiceLinesBy(invoice.getId(), List.of(RACHAT_ENERGY_LABEL_PATTERN, ENERGY_LINE_LABEL_PATTERN, MUNICIPAL_LINE_LABEL_PATTERN, SUBVENTION_LABEL_PATTERN))
                .stream()
                .collect(Collectors.groupingBy(InvoiceLine::getLabel));

        List<InvoiceLine> rachatEnergyLines = findLinesStartingWith(invoiceLinesGroup, RACHAT_ENERGY_LABEL_PATTERN);

        // addRachatEnergyInfo reads the first element, so it is called only when the list is
        // non-empty.
        if (!rachatEnergyLines.isEmpty()) {
            addRachatEnergyInfo(rachatEnergyLines, builder);
        }
        builder.rachatEnergyActive(mapToFrench(!rachatEnergyLines.isEmpty()));

        // Reads the same custom field code as specialPriceCode, so both columns carry the same
        // value.
        builder.rachatEnergyPrice(getCfValue(subscription, CF_CODE_TARIF_SPECIAL));

        addInvoiceInfo(invoice, builder);
        // Matching is by prefix, so "Rachat Energie…" labels do not fall under the "Energie"
        // prefix; the two sets of lines stay apart.
        addEnergyInfo(findLinesStartingWith(invoiceLinesGroup, ENERGY_LINE_LABEL_PATTERN), builder, optionalReleve.orElse(null));

        // The withdrawal day is read from the customer account of the billing account.
        builder.withdrawalDay(invoice.getBillingAccount() != null ? getCfValue(invoice.getBillingAccount().getCustomerAccount(), CF_JOUR_PRELEVEMENT) : "");

        List<InvoiceLine> municipalLine = findLinesStartingWith(invoiceLinesGroup, MUNICIPAL_LINE_LABEL_PATTERN);

        // Only the first matching municipal line's amount is reported; with none, the column stays
        // unset.
        if (municipalLine != null && !municipalLine.isEmpty()) {
            builder.municipalTaxAmount(Formatter.format(municipalLine.get(FIRST).getAmountWithoutTax()));
        }

        builder.subvention(mapToFrench(!findLinesStartingWith(invoiceLinesGroup, SUBVENTION_LABEL_PATTERN).isEmpty()));
        // Without a reading, the count is 0.
        builder.consecutiveEstimatedInvoicesCount(Formatter.format(optionalReleve.map(this::countConsecutiveEstimatedInvoices).orElse(0L)));

        return builder.build();
    }

    /**
     * Returns null for a null list or an out-of-range index, so a short history yields null
     * amounts instead of an exception.
     */
    private InvoiceSummary getInvoiceInfo(List<InvoiceSummary> lastInvoiceInfo, int index) {
        if (lastInvoiceInfo != null && index >= 0 && index < lastInvoiceInfo.size()) {
            return lastInvoiceInfo.get(index);
        }
        return null;
    }

    /**
     * Returns "" if either amount is null. Example: current 120 and previous 100 give a diff of
     * 20, so the text reads as the service-computed variation followed by "% | 20", both formatted
     * by Formatter.
     */
    private String diffAndVariation(BigDecimal currentAmount, BigDecimal previousAmount) {
        if (currentAmount == null || previousAmount == null) {
            return "";
        }
        BigDecimal variation = invoiceValidationService.computeVariation(currentAmount, previousAmount);
        BigDecimal diff = currentAmount.subtract(previousAmount);
        return Formatter.format(variation) + "% | " + Formatter.format(diff);
    }

    /**
     * Counts only the leading estimated readings in the order the repository returns them, and
     * stops at the first reading of another nature. Example: [ESTIME, ESTIME, REEL, ESTIME] with
     * an estimated current reading gives 2 + 1 = 3.
     */
    private long countConsecutiveEstimatedInvoices(Releve currentReleve) {
        long count = releveRepository.findRelevesByCompteurAndTypeEnergie(currentReleve).stream()
                .takeWhile(releve -> NatureReleve.ESTIME == releve.getNatureReleve())
                .count();
        if (NatureReleve.ESTIME == currentReleve.getNatureReleve()) {
            count += 1;
        }
        return count;
    }

    /**
     * True only when both meter numbers are non-blank and differ. A missing reading, billing
     * account, billing run or previous invoice gives false.
     */
    private boolean hasMeterChangedSinceLastInvoice(Invoice currentInvoice, Releve currentReleve) {

        String currentMeterNumber = getMeterNumber(currentReleve);

        if (StringUtils.isBlank(currentMeterNumber) || currentInvoice == null || currentInvoice.getBillingAccount() == null || currentInvoice.getBillingRun() == null) {
            return false;
        }

        // Previous invoices come from the M-1 period relative to this invoice's date, for the same
        // billing account and the current billing run id.
        final List<Invoice> previousInvoices = invoiceRepository.getInvoicesByPeriod(Period.M1,
                currentInvoice.getInvoiceDate(),
                currentInvoice.getBillingAccount().getId(),
                currentInvoice.getBillingRun().getId());

        if (previousInvoices == null || previousInvoices.isEmpty()) {
            return false;
        }

        // Only the first previous invoice is checked, using the first of its readings that has a
        // non-blank meter number.
        final String previousMeterNumber = releveRepository.findReleveBy(previousInvoices.get(FIRST).getId()).stream()
                .map(this::getMeterNumber)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse("");

        return StringUtils.isNotBlank(previousMeterNumber) && !currentMeterNumber.equals(previousMeterNumber);
    }

    private String getMeterNumber(Releve releve) {
        if (releve != null && releve.getCompteur() != null) {
            // Trimming keeps surrounding whitespace from counting as a meter change.
            return StringUtils.trimToEmpty(releve.getCompteur().getNumCompteur());
        }
        return "";
    }

    /**
     * Example: "Energie%" becomes the prefix "Energie", which matches "Energie HP" and "Energie
     * HC" but not "Rachat Energie". Matching is case-sensitive, and a null label never matches.
     */
    private List<InvoiceLine> findLinesStartingWith(Map<String, List<InvoiceLine>> invoiceLinesGroup, String pattern) {
        if (invoiceLinesGroup == null || invoiceLinesGroup.isEmpty() || StringUtils.isBlank(pattern)) {
            return Collections.emptyList();
        }
        String prefix = StringUtils.removeEnd(pattern, "%");
        return invoiceLinesGroup.entrySet().stream()
                .filter(entry -> StringUtils.startsWith(entry.getKey(), prefix))
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Renders flags as the French yes/no words used in the report.
     */
    private String mapToFrench(boolean value) {
        return value ? "Oui" : "Non";
    }

    /**
     * Uses reflection, so any object with a public getCfValue(String) method works. A missing
     * method or any exception thrown during the call gives "". Dates are formatted with
     * DATE_FORMAT; other values are rendered with toString.
     */
    private String getCfValue(Object entity, String cfCode) {
        if (entity == null || cfCode == null) {
            return "";
        }
        try {
            Object value = entity.getClass().getMethod("getCfValue", String.class).invoke(entity, cfCode);
            if (value == null) {
                return "";
            }
            if (value instanceof java.util.Date) {
                return DATE_FORMAT.format(((java.util.Date) value).toInstant());
            }
            return value.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * The list is newest first. Example: newest 12 and previous 9 give newPS 12, lastPS 9 and
     * psDifference 9 − 12 = −3. A single value 12 gives psDifference 12 and leaves lastPS unset.
     * An empty list sets only psDifference, formatted from null.
     */
    private void addPsInfo(Subscription subscription, InvoiceReportData.InvoiceReportDataBuilder builder) {
        List<PuissanceSouscriteInfo> result = getPuissanceSouscrite(subscription);
        Double psDifference = null;
        if (!result.isEmpty()) {
            PuissanceSouscriteInfo currentPs = result.get(FIRST);
            builder.newPS(Formatter.format(currentPs.getValue()));
            if (result.size() > 1) {
                PuissanceSouscriteInfo previousPs = result.get(1);
                builder.lastPS(Formatter.format(previousPs.getValue()));
                psDifference = previousPs.getValue() - currentPs.getValue();

            } else {
                // No history for subscribed power
                psDifference = currentPs.getValue();
            }

            // The change date is the start of the newest value's period.
            builder.dateChangePS(Formatter.format(currentPs.getFrom(), DATE_FORMAT));
        }

        builder.psDifference(Formatter.format(psDifference));

    }

    /**
     * The EDR's parameter9 holds the reading id. A non-numeric value throws NumberFormatException,
     * which stops the whole report.
     */
    private Optional<Releve> getReleveBy(InvoiceLine invoiceLine) {
        Optional<EDR> edr = epiEdrService.getEdr(invoiceLine);
        if (edr.isPresent() && StringUtils.isNotBlank(edr.get().getParameter9())) {
            return Optional.of(releveRepository.findById(Long.valueOf(edr.get().getParameter9())));
        }
        return Optional.empty();
    }

    private void addReleveInfo(InvoiceReportData.InvoiceReportDataBuilder builder, Releve releve) {
        // Blank reading fields are written as empty strings so the CSV columns stay aligned.
        builder.lot(StringUtils.defaultIfBlank(releve.getLot(), ""));
        builder.tour(StringUtils.defaultIfBlank(releve.getTournee(), ""));
        builder.type(StringUtils.defaultIfBlank(releve.getNatureReleve().name(), ""));
        builder.collectionDate(Formatter.format(releve.getDateReleve(), DATE_FORMAT));
        builder.observationCode(StringUtils.defaultIfBlank(releve.getCodeObservation(), ""));
        builder.collectionCode(StringUtils.defaultIfBlank(releve.getCodeReleve(), ""));
        // find out M-1 releve date
        final Period.PeriodResult previousPeriod = Period.M1.getPeriod(releve.getDateReleve());
        Optional<Releve> previousReleve = releveRepository.findByReleveDate(previousPeriod.getPreviousMonth());
        previousReleve.ifPresent(value -> builder.collectionDateM1(Formatter.format(value.getDateReleve(), DATE_FORMAT)));
    }

    /**
     * Parameter4 and parameter5 of the buy-back line's EDR are reported as the last and new
     * indexes; without an EDR, both stay unset.
     */
    private void addRachatEnergyInfo(List<InvoiceLine> rachatEnergyLines, InvoiceReportData.InvoiceReportDataBuilder builder) {
        InvoiceLine rachatEnergyLine = rachatEnergyLines.get(FIRST);
        builder.rachatEnergyServiceActivationDate(rachatEnergyLine.getServiceInstance() != null ? Formatter.format(rachatEnergyLine.getServiceInstance().getSubscriptionDate(), DATE_FORMAT) : "");
        Optional<EDR> rachatEDR = epiEdrService.getEdr(rachatEnergyLine);
        if (rachatEDR.isPresent()) {
            builder.rachatLastIndex(Formatter.format(rachatEDR.get().getParameter4()));
            builder.rachatNewIndex(Formatter.format(rachatEDR.get().getParameter5()));
        }
        // This sets the same value as the call in createInvoiceReport, because this method only
        // receives non-empty lists.
        builder.rachatEnergyActive(mapToFrench(!rachatEnergyLines.isEmpty()));
    }

    private void addInvoiceInfo(Invoice invoice, InvoiceReportData.InvoiceReportDataBuilder builder) {
        builder.amountWithoutTax(Formatter.format(invoice.getAmountWithoutTax()));
        builder.amountTax(Formatter.format(invoice.getAmountTax()));
        // The status enum name is mapped to its translated label before formatting.
        builder.status(Formatter.format(InvoiceStatusTranslation.fromStatus(invoice.getStatus().name()).getTranslation()));
        // The reject reason column is set only when a non-blank reason exists.
        if (StringUtils.isNotBlank(invoice.getRejectReason())) {
            builder.rejectReason(invoice.getRejectReason());
        }
        builder.voltageRange(invoiceValidationService.getVoltageRangeValueFor(invoice.getId()));
    }

    /**
     * Both consumption columns reuse the first energy line's amount. The reading's nature picks
     * the column: a REEL reading fills realConso, an ESTIME reading fills estimatedConso, and any
     * other nature or no reading fills neither.
     */
    private void addEnergyInfo(List<InvoiceLine> energyLines, InvoiceReportData.InvoiceReportDataBuilder builder, Releve releve) {
        if (energyLines != null && !energyLines.isEmpty()) {
            InvoiceLine energyLine = energyLines.get(FIRST);
            builder.energyInvoiceAmount(Formatter.format(energyLine.getAmountWithoutTax()));
            builder.energyNbDaysInvoiced(Formatter.format(computeDaysBetween(energyLine.getValidity())));
            if (releve != null) {
                if (NatureReleve.REEL == releve.getNatureReleve()) {
                    builder.realConso(Formatter.format(energyLine.getAmountWithoutTax()));
                }
                if (NatureReleve.ESTIME == releve.getNatureReleve()) {
                    builder.estimatedConso(Formatter.format(energyLine.getAmountWithoutTax()));
                }
            }
        }
    }

    /**
     * Returns null when the validity period or either of its bounds is missing; otherwise the day
     * count from DateUtils is widened to long.
     */
    private Long computeDaysBetween(DatePeriod period) {
        if (period == null || period.getFrom() == null || period.getTo() == null) {
            return null;
        }
        return (long) DateUtils.daysBetween(period.getFrom(), period.getTo());
    }

    /**
     * Keeps at most two subscribed-power values, sorted by period start with the newest first and
     * missing starts last. Example: starts t1 < t2 plus one without a period give [t2, t1]. Each
     * value's text is parsed as a Double, so "12" becomes 12.0.
     */
    private List<PuissanceSouscriteInfo> getPuissanceSouscrite(Subscription subscription) {
        if (subscription == null || subscription.getCfValues() == null || subscription.getCfValues().getValuesByCode() == null) {
            return Collections.emptyList();
        }
        List<CustomFieldValue> values = subscription.getCfValues().getValuesByCode().get(CF_PUISSANCE_SOUSCRITE);
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // Sort with highest From first
        Comparator<CustomFieldValue> comparator = Comparator
                .comparing(
                        cfValue -> {
                            DatePeriod period = cfValue.getPeriod();
                            return period != null ? period.getFrom() : null;
                        },
                        Comparator.nullsLast(Comparator.reverseOrder())
                );
        return values.stream()
                .filter(Objects::nonNull)
                .sorted(comparator)
                .map(customFieldValue ->
                        new PuissanceSouscriteInfo(
                                Double.valueOf(customFieldValue.getValue().toString()),
                                customFieldValue.getPeriod() != null ? customFieldValue.getPeriod().getFrom() : null))
                .limit(2L)
                .collect(Collectors.toList());
    }

    /**
     * Holds one subscribed-power value and the start of the period it applies to.
     */
    private static class PuissanceSouscriteInfo {

        private final Double value;
        private final Date from;

        PuissanceSouscriteInfo(Double value, Date from) {
            this.value = value;
            this.from = from;
        }

        Double getValue() {
            return value;
        }

        Date getFrom() {
            return from;
        }
    }

}
