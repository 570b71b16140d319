/*
 * Checks that an invoice's consumption period is between one day and an allowed maximum, and
 * writes the outcome under "InvoiceValidation.STATUS". The invoice's voltage range, read through
 * the validation service, is first compared with the range configured under "domaineTension".
 * Invoices outside that range pass with true, as do a missing invoice, a blank range and an
 * unknown period. The maximum depends on whether the invoice has an energy line, and an estimate
 * line can widen it.
 */
package eec.epi.scripts.factu;

import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.VoltageRange;
import org.cyberix.service.script.Script;

public class InvoicePeriodValidationScript extends Script {


    /**
     * 61 days is used when the invoice contains an energy line, and 31 days otherwise.
     */
    private final static int BIMONTHLY_MAX_DAYS = 61;
    private final static int MONTHLY_MAX_DAYS = 31;
    private final static String DOMAINE_TENSION_CODE = "domaineTension";

    @SuppressWarnings("unchecked")
    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {

        Invoice invoice = (Invoice) context.get("CONTEXT_ENTITY");

        if (invoice == null) {
            log.error("Facture absente du contexte, validation ignorée");
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        String invoiceVoltageRangeValue = invoiceValidationService.getVoltageRangeValueFor(invoice.getId(), context);

        if (StringUtils.isBlank(invoiceVoltageRangeValue)) {
            log.error("Domaine de tension introuvable pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        VoltageRange configuredRange = resolveVoltageRange(context);
        // ALL is considered before fromString, which throws on an unknown range text.
        VoltageRange invoiceRange = VoltageRange.ALL == configuredRange ? null : VoltageRange.fromString(invoiceVoltageRangeValue);

        // When the configured range is ALL, invoiceRange stays null and the second condition stops
        // the skip, so invoices of every voltage range are checked.
        if (invoiceRange != configuredRange && VoltageRange.ALL != configuredRange) {
            log.debug("Invoice validation will be skipped, invoice voltage range {} is different from the configured range {}", invoiceRange, configuredRange);
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        Long consumptionDays = invoiceValidationService.getConsumptionPeriodDays(invoice);

        if (consumptionDays == null) {
            log.debug("No consumption period found for invoice {}, validation is skipped", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        int maxAllowedDays = invoiceValidationService.containsEnergyLine(invoice.getId()) ? BIMONTHLY_MAX_DAYS : MONTHLY_MAX_DAYS;

        // Gestion de l'estimation
        Optional<InvoiceLine> estimateLine = invoice.getInvoiceLines().stream().filter(invoiceLine -> invoiceLine.getAccountingArticle().getCode().matches("AR_BT_EST([12])")).findAny();
        // The base limit is multiplied by the estimate quantity plus one, so 31 days with a
        // quantity of 2 allows 93 days. The quantity is truncated by intValue, so 0.5 becomes 0
        // and widens nothing. When several lines match, findAny picks one of them.
        if (estimateLine.isPresent() && estimateLine.get().getQuantity() != null && estimateLine.get().getQuantity().intValue() > 0) {
            maxAllowedDays = maxAllowedDays * (estimateLine.get().getQuantity().intValue() + 1);
        }

        // A period of 0 days fails, and so does one above the limit: 62 days against 61 fails.
        boolean isValid = consumptionDays >= 1 && consumptionDays <= maxAllowedDays;
        log.debug("Period consumption for Invoice {} {} -> periodDays={} maxAllowedDays={}", invoice.getInvoiceNumberOrTemporaryNumber(), isValid ? "PASS" : "FAIL", consumptionDays, maxAllowedDays);
        context.put("InvoiceValidation.STATUS", isValid);
    }

    private VoltageRange resolveVoltageRange(Map<String, Object> context) throws BusinessException {
        Object rangeValue = context.get(DOMAINE_TENSION_CODE);
        // With no configured value the check defaults to BT. Any other value goes through
        // fromString, and an exception from it is not caught here, so it leaves execute.
        if (rangeValue == null) {
            return VoltageRange.BT;
        }
        return VoltageRange.fromString(rangeValue.toString());
    }
}
