/*
 * Fails an invoice's validation when any of its readings carries one of a fixed set of observation
 * codes, and passes it otherwise, writing the result under "InvoiceValidation.STATUS". Only BT
 * invoices are checked. A missing invoice, a blank or unparseable range, or any other range passes
 * with true. Readings are fetched once per invoice and kept in the context map, so later calls
 * that share the map reuse them.
 */
package eec.epi.scripts.factu;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.ReleveRepository;
import org.cyberix.service.InvoiceValidationService;
import org.cyberix.service.VoltageRange;
import org.cyberix.service.script.Script;

public class ObservationReleveValidationScript extends Script {

    /**
     * Codes are compared after trimming and case-sensitively, so " Z " matches while "z" does not.
     */
    private static final Set<String> OBSERVATION_CODES = new HashSet<>(Set.of("Z", "I", "E", "1M"));

    @SuppressWarnings("unchecked")
    private final InvoiceValidationService invoiceValidationService = (InvoiceValidationService) getServiceInterface(InvoiceValidationService.class.getSimpleName());

    @SuppressWarnings("unchecked")
    private final ReleveRepository releveRepository = (ReleveRepository) getServiceInterface(ReleveRepository.class.getSimpleName());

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
            log.info("Domaine de tension introuvable pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        VoltageRange invoiceRange;
        // An unknown range text is caught here, so the invoice passes instead of the exception
        // leaving execute.
        try {
            invoiceRange = VoltageRange.fromString(invoiceVoltageRangeValue);
        } catch (BusinessException exception) {
            log.error("Domaine de tension invalide pour la facture {}, validation ignorée", invoice.getId());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        if (VoltageRange.BT != invoiceRange) {
            log.debug("Invoice validation skipped because voltage range is {}", invoiceRange);
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        boolean hasObservation = getCachedReleves(context, invoice.getId())
                .stream()
                .anyMatch(releve -> StringUtils.isNotBlank(releve.getCodeObservation())
                        && OBSERVATION_CODES.contains(releve.getCodeObservation().trim()));

        if (hasObservation) {
            log.info("Observation trouvée pour la facture {}, validation en échec", invoice.getId());
            context.put("InvoiceValidation.STATUS", false);
            return;
        }

        log.info("Aucune observation trouvée pour la facture {}, validation réussie", invoice.getId());
        context.put("InvoiceValidation.STATUS", true);
    }


    @SuppressWarnings("unchecked")
    private List<Releve> getCachedReleves(Map<String, Object> context, Long invoiceId) {
        // The key joins a prefix with the invoice id, giving "__cachedReleves#42" for invoice 42.
        // computeIfAbsent queries the repository only when that key is absent.
        return (List<Releve>) context.computeIfAbsent("__cachedReleves#" + invoiceId, key -> releveRepository.findReleveBy(invoiceId));
    }
}
