package org.cyberix.service.ereporting;

import javax.ejb.Stateless;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates the reportable invoice lines of a period into transactions buckets: one per day (the
 * line's value date, in the server's time zone) and category, each split by VAT rate and debit option.
 *
 * <p>The category of a line is the custom field {@value #CF_CATEGORY} of its accounting article when
 * set, else TNT1 for a zero VAT rate and TLB1 otherwise. The debit option applies to the services
 * (TPS1) of a seller whose custom field {@value #CF_DEBIT_OPTION} is true.</p>
 */
@Stateless
public class EreportingAggregationService {

    private static final Logger log = LoggerFactory.getLogger(EreportingAggregationService.class);

    /** Custom field of the accounting article: its e-reporting category code. */
    public static final String CF_CATEGORY = "EREPORTING_CATEGORY";

    /** Custom field of the seller: VAT on its services is due on debits. */
    public static final String CF_DEBIT_OPTION = "EREPORTING_DEBIT_OPTION";

    /**
     * @throws ValidationException if a line has no VAT rate or an unknown category code
     */
    public EreportingDocument aggregate(Seller seller, Date periodStart, Date periodEnd, String fluxCode, List<InvoiceLine> lines)
            throws ValidationException {
        boolean sellerDebitOption = Boolean.TRUE.equals(seller.getCfValue(CF_DEBIT_OPTION));
        ZoneId zone = ZoneId.systemDefault();
        Map<String, TransactionsBucket> buckets = new TreeMap<>();

        for (InvoiceLine line : lines) {
            BigDecimal vatRate = line.getTaxRate() != null ? line.getTaxRate() : (line.getTax() != null ? line.getTax().getPercent() : null);
            if (vatRate == null) {
                throw new ValidationException("Invoice line " + line.getId() + " has no VAT rate; period set to error.",
                        "ereportingPeriod.generation.missingVatRate", line.getId());
            }
            vatRate = vatRate.setScale(2, RoundingMode.HALF_UP);
            EreportingCategoryCodeEnum category = categoryOf(line, vatRate);
            LocalDate day = line.getValueDate().toInstant().atZone(zone).toLocalDate();

            TransactionsBucket bucket = buckets.computeIfAbsent(day + "|" + category,
                    key -> new TransactionsBucket(Date.from(day.atStartOfDay(zone).toInstant()), category));
            bucket.rateBucket(vatRate, sellerDebitOption && category == EreportingCategoryCodeEnum.TPS1)
                    .add(line.getInvoice().getId(), line.getAmountWithoutTax(), line.getAmountTax());
        }

        log.debug("Aggregated {} lines of seller {} into {} buckets for flux {}", lines.size(), seller.getCode(), buckets.size(), fluxCode);
        return new EreportingDocument(seller, periodStart, periodEnd, new ArrayList<>(buckets.values()));
    }

    private EreportingCategoryCodeEnum categoryOf(InvoiceLine line, BigDecimal vatRate) throws ValidationException {
        Object code = line.getAccountingArticle() != null ? line.getAccountingArticle().getCfValue(CF_CATEGORY) : null;
        if (code == null) {
            return vatRate.signum() == 0 ? EreportingCategoryCodeEnum.TNT1 : EreportingCategoryCodeEnum.TLB1;
        }
        try {
            return EreportingCategoryCodeEnum.valueOf(code.toString());
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Unknown e-reporting category '" + code + "' on the article of invoice line " + line.getId()
                    + "; period set to error.", "ereportingPeriod.generation.unknownCategory", code);
        }
    }
}
