/*
 * Compares consumption per article between an invoice and earlier invoices of the same billing
 * account, when the invoice's voltage range equals the configured one or the configuration says
 * ALL. The lines of each invoice are grouped by accounting article code, limited to the configured
 * codes, and the current and earlier groups are passed to validateConsumption. As in the other
 * checks, a range mismatch or a lack of earlier invoices writes true under
 * "InvoiceValidation.STATUS".
 */
package eec.epi.scripts.factu;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.repository.InvoiceRepository;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.ValidationConfig;
import org.cyberix.service.VoltageRange;
import org.cyberix.service.script.Script;

public class EcartArticleScript extends Script {

    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());
    private final InvoiceRepository invoiceRepository = (InvoiceRepository) getServiceInterface(InvoiceRepository.class.getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        Invoice invoice = (Invoice) context.get(CONTEXT_ENTITY);
        ValidationConfig config = ValidationConfig.create(context);
        String invoiceVoltageRange = invoiceValidationService.getVoltageRangeValueFor(invoice.getId(), context);
        // A blank range returns without writing any status.
        if (StringUtils.isBlank(invoiceVoltageRange)) {
            log.error("Domaine de tension introuvable pour la facture {}", invoice.getId());
            return;
        }

        // ALL is considered before valueOf, which throws on an unknown range text.
        if (VoltageRange.ALL == config.getVoltageRange() || config.getVoltageRange() == VoltageRange.valueOf(invoiceVoltageRange)) {

            // The billing run must be non-null, since its id is part of the query along with
            // period, date and billing account.
            List<Invoice> previousInvoices = invoiceRepository.getInvoicesByPeriod(config.getPeriod(), invoice.getInvoiceDate(), invoice.getBillingAccount().getId(), invoice.getBillingRun().getId());
            if (previousInvoices == null || previousInvoices.isEmpty()) {
                log.debug("Aucune facture précédente trouvée pour la facture {}, validation ignorée", invoice.getId());
                context.put("InvoiceValidation.STATUS", true);
                return;
            }

            // Only lines whose article code is among the configured codes take part in the
            // comparison.
            Map<String, List<InvoiceLine>> invoiceLinesToValidate = groupInvoiceLinesByArticles(invoice, config.getArticlesCode());

            // Keyed by Invoice, so two entries that are equal as Invoice objects make toMap throw
            // IllegalStateException.
            Map<Invoice, Map<String, List<InvoiceLine>>> previousInvoiceLinesGroup = previousInvoices.stream()
                    .collect(Collectors.toMap(inv -> inv, inv -> groupInvoiceLinesByArticles(inv, config.getArticlesCode())));

            boolean validationResult = invoiceValidationService.validateConsumption(invoiceLinesToValidate, previousInvoiceLinesGroup, config);
            log.debug("Validation result : {}", validationResult ? "VALIDATION_SUCCESS" : "VALIDATION_FAILED");
            context.put("InvoiceValidation.STATUS", validationResult);
        } else {
            log.debug("Invoice validation will be skipped, invoice voltage range {} is different fron the configured range {}",
                    invoiceVoltageRange, config.getVoltageRange());
            context.put("InvoiceValidation.STATUS", true);
        }
    }

    /**
     * Returns an empty map when the invoice has no lines, and skips null lines, lines without an
     * article, and codes outside the set. For example, lines with codes A, A and B and the set {A}
     * give {A: [first line, second line]}. The set must not be null.
     */
    private Map<String, List<InvoiceLine>> groupInvoiceLinesByArticles(Invoice invoice, Set<String> articles) {
        if (invoice.getInvoiceLines() == null || invoice.getInvoiceLines().isEmpty()) {
            return Collections.emptyMap();
        }
        return invoice.getInvoiceLines().stream()
                .filter(Objects::nonNull)
                .filter(invoiceLine -> invoiceLine.getAccountingArticle() != null && articles.contains(invoiceLine.getAccountingArticle().getCode()))
                .collect(Collectors.groupingBy(invoiceLine -> invoiceLine.getAccountingArticle().getCode()));
    }
}
