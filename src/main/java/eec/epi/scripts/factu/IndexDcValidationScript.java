/*
 * Fails invoice validation when a BT-range invoice has a meter reading whose code is DC, and
 * passes it otherwise. The voltage range is resolved through InvoiceValidationService. A blank or
 * unparsable range, or any range other than BT, is treated as a pass. Readings are cached in the
 * context under a key built from the invoice id, so repeated runs with the same context share one
 * repository lookup.
 */
package eec.epi.scripts.factu;

import java.util.List;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.ReleveRepository;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.VoltageRange;
import org.cyberix.service.script.Script;

/**
 * Script for invoice validation : fails if the related meterReading is of code DC.
 * This script works only for invoices with BT voltage range.
 */
public class IndexDcValidationScript extends Script {

    /**
     * Compared with the trimmed reading code, case-sensitively: " DC " matches, "dc" does not.
     */
    private static final String DC_READING_CODE = "DC";

    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());
    private final ReleveRepository releveRepository = (ReleveRepository) getServiceInterface(ReleveRepository.class.getSimpleName());

    /**
     * Executes the invoice validation.
     *
     * @param context the script context.
     * @throws BusinessException if the validation processing fails.
     */
    @Override
    public void execute(Map<String, Object> context) throws BusinessException {

        Invoice invoice = (Invoice) context.get(CONTEXT_ENTITY);
        // A missing invoice passes validation here.
        if(invoice == null) {
            log.error("Facture absente du contexte, validation ignorée");
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        // The context is passed along with the invoice id, so the service can read from or write
        // to the same map.
        String invoiceVoltageRangeValue = invoiceValidationService.getVoltageRangeValueFor(invoice.getId(), context);

        if(StringUtils.isBlank(invoiceVoltageRangeValue)) {
            log.info("Domaine de tension introuvable pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        VoltageRange invoiceRange;
        try {
            // An unparsable value raises BusinessException, which is caught so the invoice passes
            // instead of the script failing.
            invoiceRange = VoltageRange.fromString(invoiceVoltageRangeValue);
        } catch (BusinessException exception) {
            log.error("Domaine de tension invalide pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        if(VoltageRange.BT != invoiceRange) {
            log.debug("Invoice validation skipped because voltage range is {}", invoiceRange);
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        // The blank check runs first, so trim is never called on a null code.
        boolean hasDcReading = getCachedReleves(context, invoice.getId()).stream().anyMatch(releve ->
                StringUtils.isNotBlank(releve.getCodeReleve()) && DC_READING_CODE.equals(releve.getCodeReleve().trim()));

        if (hasDcReading) {
            log.debug("DC reading found for invoice {}, validation fails", invoice.getId());
            context.put("InvoiceValidation.STATUS", false);
        } else {
            log.debug("No DC reading found for invoice {}, validation passes", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
        }
    }

    /**
     * Gets cached meterReadings for the invoice.
     *
     * @param context the script context.
     * @param invoiceId the invoice ID.
     * @return list of meterReadings.
     */
    private List<Releve> getCachedReleves(Map<String, Object> context, Long invoiceId) {
        // computeIfAbsent queries the repository only the first time a key is used; invoice 42,
        // for example, is cached under "__cachedReleves#42". The cast to List<Releve> is
        // unchecked.
        return (List<Releve>) context.computeIfAbsent("__cachedReleves#" + invoiceId,
                k -> releveRepository.findReleveBy(invoiceId));
    }
}
