/*
 * Compares an invoice's amount with earlier invoices of the same billing account, but only when
 * the invoice's voltage range equals the configured range or the configuration says ALL.
 * ValidationConfig.create(context) supplies the range, the period and the settings that
 * validateAmount reads. A range mismatch or a lack of earlier invoices writes true under
 * "InvoiceValidation.STATUS"; otherwise the service result is written there.
 */
package eec.epi.scripts.factu;

import java.util.List;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.ValidationConfig;
import org.cyberix.service.VoltageRange;
import org.cyberix.service.script.Script;

public class ControleEcartMontantFactureScript extends Script {

    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        // The invoice is dereferenced without a null check, so the context must hold one.
        Invoice invoice = (Invoice) context.get(CONTEXT_ENTITY);
        ValidationConfig config = ValidationConfig.create(context);

        String invoiceVoltageRange = invoiceValidationService.getVoltageRangeValueFor(invoice.getId(), context);
        // A blank range returns without writing any status, unlike the other exits, which write
        // one.
        if (StringUtils.isBlank(invoiceVoltageRange)) {
            log.error("Domaine de tension introuvable pour la facture {}", invoice.getId());
            return;
        }

        // The ALL check is evaluated first, so VoltageRange.valueOf only runs when the configuration
        // is not ALL. A range text that is not an exact enum constant name then throws
        // IllegalArgumentException.
        if (VoltageRange.ALL == config.getVoltageRange() || config.getVoltageRange() == VoltageRange.valueOf(invoiceVoltageRange)) {
            // Earlier invoices are fetched through the service, using the configured period and
            // the invoice's date and billing account.
            List<Invoice> previousInvoices = invoiceValidationService.getInvoicesByPreviousPeriod(config.getPeriod(),
                    invoice.getInvoiceDate(),
                    invoice.getBillingAccount().getId());
            if (previousInvoices == null || previousInvoices.isEmpty()) {
                log.debug("Aucune facture précédente trouvée pour la facture {}, validation ignorée", invoice.getId());
                context.put("InvoiceValidation.STATUS", true);
                return;
            }
            log.debug("Previous invoices used to validate the current invoice. : {}", previousInvoices);

            // validateAmount receives the whole config, so its thresholds come from the same
            // context.
            boolean validationResult = invoiceValidationService.validateAmount(invoice, previousInvoices, config);
            log.debug("Validation result : {}", validationResult ? "VALIDATION_SUCCESS" : "VALIDATION_FAILED");
            context.put("InvoiceValidation.STATUS", validationResult);
        } else {
            log.debug("Invoice validation will be skipped, invoice voltage range {} is different fron the configured range {}",
                    invoiceVoltageRange, config.getVoltageRange());
            context.put("InvoiceValidation.STATUS", true);
        }
    }

}
