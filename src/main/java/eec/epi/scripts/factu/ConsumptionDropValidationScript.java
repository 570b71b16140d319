/*
 * Decides whether an invoice passes a consumption-drop check and stores the outcome as a boolean
 * under "InvoiceValidation.STATUS" in the script context. execute reads the invoice, then resolves
 * the article codes, the look-back period and the threshold from context keys. It fetches the
 * billing account's earlier invoices for that period through the repository and passes everything
 * to the validation service. Each early exit (no invoice, no articles, no earlier invoices) still
 * writes true, so the invoice counts as valid whenever the check cannot run.
 */
package eec.epi.scripts.factu;

import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.Invoice;
import org.cyberix.repository.InvoiceRepository;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.script.Script;

public class ConsumptionDropValidationScript extends Script {

    /**
     * Context keys read by the resolve methods below; a missing key falls back to an empty article
     * set, the default threshold or period P2.
     */
    private static final String CONTEXT_ARTICLES = "articles";
    private static final String CONTEXT_THRESHOLD = "ecart";
    private static final String CONTEXT_PREVIOUS_PERIOD = "period";

    /**
     * Threshold used whenever the "ecart" entry is absent or is not a Number.
     */
    private static final BigDecimal DEFAULT_THRESHOLD = new BigDecimal("10");

    /**
     * Maps the accepted period text to a month count: "M-2" gives 1 and "M-3" gives 2. The count
     * goes both to the repository query and to validateInvoiceDrop.
     */
    private enum Period {
        P1("M-2", 1), P2("M-3", 2);

        private final String value;
        private final int totalMonths;

        Period(String value, int totalMonths) {
            this.value = value;
            this.totalMonths = totalMonths;
        }

        /**
         * Matching is exact and case-sensitive, so any other text, such as "m-2", throws
         * ScriptBusinessException; execute does not catch it, so no status is written.
         */
        public static Period fromValue(String value) {
            return Arrays.stream(Period.values())
                    .filter(period -> period.getValue().equals(value))
                    .findFirst()
                    .orElseThrow(() -> new ScriptBusinessException("Valeur de période invalide : " + value));
        }

        public String getValue() {
            return value;
        }

        public int getTotalMonths() {
            return totalMonths;
        }
    }

    /**
     * Both services are resolved by simple class name when the script object is constructed,
     * before execute runs.
     */
    private final InvoiceRepository invoiceRepository = (InvoiceRepository) getServiceInterface(InvoiceRepository.class.getSimpleName());
    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> context) throws BusinessException {
        Invoice invoice = (Invoice) context.get(Script.CONTEXT_ENTITY);
        // A missing invoice is logged as an error but still marks validation as passed.
        if (invoice == null) {
            log.error("Facture absente du contexte, validation ignorée");
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        Set<String> articles = resolveArticles(context);
        if (articles.isEmpty()) {
            log.info("Aucun article fourni pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        Period period = resolvePeriod(context);
        BigDecimal threshold = resolveThreshold(context);

        // The billing account must be non-null here; the month count comes from the resolved
        // period.
        List<Invoice> previousInvoices = invoiceRepository.getInvoicesByPreviousPeriod(invoice.getInvoiceDate(),
                invoice.getBillingAccount().getId(),
                period.getTotalMonths());

        if (previousInvoices == null || previousInvoices.isEmpty()) {
            log.info("Aucune facture précédente trouvée pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        boolean isValid = invoiceValidationService.validateInvoiceDrop(invoice,
                previousInvoices,
                articles,
                threshold,
                period.getTotalMonths());

        log.debug("Validation result : {}", isValid ? "VALIDATION_SUCCESS" : "VALIDATION_FAILED");
        context.put("InvoiceValidation.STATUS", isValid);
    }

    private Set<String> resolveArticles(Map<String, Object> context) {
        if (!context.containsKey(CONTEXT_ARTICLES)) {
            return Set.of();
        }
        // Unchecked cast: a value under "articles" that is not a List fails here with
        // ClassCastException.
        List<AccountingArticle> articles = (List<AccountingArticle>) context.get(CONTEXT_ARTICLES);
        if (articles == null || articles.isEmpty()) {
            return Set.of();
        }
        // Collecting into a set collapses duplicate article codes, and null list entries are
        // skipped first.
        return articles.stream()
                .filter(Objects::nonNull)
                .map(BusinessEntity::getCode)
                .collect(Collectors.toSet());
    }

    /**
     * A BigDecimal is used as is; any other Number goes through double, so Integer 15 becomes 15.0
     * and Float 0.1f becomes 0.10000000149011612. A String such as "15" is not a Number and yields
     * the default of 10.
     */
    private BigDecimal resolveThreshold(Map<String, Object> context) {
        Object value = context.get(CONTEXT_THRESHOLD);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return DEFAULT_THRESHOLD;
    }

    private Period resolvePeriod(Map<String, Object> context) {
        Object value = context.get(CONTEXT_PREVIOUS_PERIOD);
        // With no period entry the wider window P2 ("M-3", 2 months) is used; otherwise the
        // value's toString text must match a period.
        if (value == null) {
            return Period.P2;
        }
        return Period.fromValue(value.toString());
    }
}
