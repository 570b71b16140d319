/*
 * Writes InvoiceValidation.STATUS into the context by comparing a configured threshold with a gap
 * computed from the reference power and the achieved power, or from cos phi, for the invoice's
 * subscription. PowerValidationConfig.create(context) supplies the gap type, power type, threshold
 * and operator. A missing subscription, a missing reference power (except for COS_PHI) or a
 * missing achieved value each count as a pass. A missing invoice logs an error and returns without
 * writing any status. The achieved value comes from the first matching consumption record of the
 * invoice's billing cycle and subscription.
 */
package eec.epi.scripts.factu;

import eec.epi.OCUtils;
import eec.epi.constant.enums.conso.TypeConso;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Predicate;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.GapType;
import org.cyberix.service.Operator;
import org.cyberix.service.PowerValidationConfig;
import org.cyberix.service.script.Script;
import org.cyberix.util.ApplicationProvider;

/**
 * Script for validating invoice beyond gap constraint.
 */
@Stateless
public class HtaParametersValidationScript extends Script {

    private final EpiConsoService consoService = (EpiConsoService) getServiceInterface(EpiConsoService.class.getSimpleName());

    /**
     * Supplies the rounding scale and rounding mode passed to the gap computation.
     */
    @Inject
    @ApplicationProvider
    private Provider appProvider;

    /**
     * Executes invoice validation using power gap rules.
     *
     * @param context script context containing invoice data.
     * @throws BusinessException if validation processing fails.
     */
    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        Invoice invoice = (Invoice) context.get(CONTEXT_ENTITY);
        // This is the only early return that leaves InvoiceValidation.STATUS unset; every later
        // skip writes true.
        if (invoice == null) {
            log.error("Facture absente du contexte, validation ignorée");
            return;
        }

        Subscription subscription = OCUtils.getSubscription(invoice);
        if (subscription == null) {
            log.info("Aucune souscription trouvée sur la facture {}, validation des écarts de puissance ignorée", invoice.getInvoiceNumberOrTemporaryNumber());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        PowerValidationConfig config = PowerValidationConfig.create(context);

        BigDecimal referencePower = null;
        // COS_PHI needs no reference power, so referencePower stays null and is passed to apply as
        // null.
        if (config.getGapType() != GapType.COS_PHI) {
            referencePower = config.getPuissanceType().getReferencePower(subscription, invoice.getInvoiceDate());

            if (referencePower == null) {
                log.info("Aucune puissance de référence trouvée pour la souscription {}, validation ignorée", subscription.getCode());
                context.put("InvoiceValidation.STATUS", true);
                return;
            }
        }

        // COS_PHI selects COSINUS_PHI records; every other gap type selects
        // PUISSANCE_MAX_ATTEINTE_KVA records.
        Predicate<Conso> gapTypePredicate = conso -> config.getGapType() == GapType.COS_PHI ? conso.getTypeConso() == TypeConso.COSINUS_PHI : conso.getTypeConso() == TypeConso.PUISSANCE_MAX_ATTEINTE_KVA;
        var achievedPower = getAchievedPower(invoice, subscription, gapTypePredicate);

        if (achievedPower == null) {
            log.debug("No achieved power found for subscription {}, skipping validation", subscription.getCode());
            context.put("InvoiceValidation.STATUS", true);
            return;
        }

        BigDecimal threshold = config.getThreshold();
        Operator operator = config.getOperator();

        BigDecimal result = config.getGapType().apply(achievedPower, referencePower, appProvider.getRounding(), appProvider.getRoundingMode().getRoundingMode());
        // A null gap result counts as a pass; otherwise the operator is applied with the threshold
        // as its first argument and the result as its second.
        boolean isValid = result == null || operator.compare(threshold, result);

        log.info("Validation de puissance de la facture {} -> referencePower:{} achievedPower:{} operator:{} [{}] threshold:{} result:{} validationStatus: {}",
                invoice.getInvoiceNumberOrTemporaryNumber(),
                referencePower, achievedPower,
                operator, operator.getSymbol(),
                threshold, result,
                isValid ? "PASS" : "FAIL");

        context.put("InvoiceValidation.STATUS", isValid);
    }

    /**
     * Retrieves the achieved power from consumption data.
     *
     * @param invoice invoice being validated.
     * @param subscription subscription linked to the invoice.
     * @param gapTypePredicate predicate to filter relevant consumption records.
     * @return achieved power value, or null if not found.
     */
    private BigDecimal getAchievedPower(Invoice invoice, Subscription subscription, Predicate<Conso> gapTypePredicate) {
        // Without a billing run or billing cycle there is nothing to look up, and the null return
        // makes execute pass the invoice.
        BillingRun billingRun = invoice.getBillingRun();
        if (billingRun == null || billingRun.getBillingCycle() == null) {
            return null;
        }
        // The first filter keeps any PUISSANCE_MAX_ATTEINTE* type and COSINUS_PHI, records with a
        // null quantity are dropped, and the gap predicate then narrows the set. When several
        // records match, the order of the service's list decides which one is used.
        return consoService.findAllByBillingCycleIdAndSubscriptionId(billingRun.getBillingCycle().getId(), subscription.getId())
                .stream()
                .filter(conso -> conso.getTypeConso().name().startsWith("PUISSANCE_MAX_ATTEINTE") || conso.getTypeConso() == TypeConso.COSINUS_PHI)
                .filter(conso -> conso.getQuantite() != null)
                .filter(gapTypePredicate)
                .findFirst()
                .map(Conso::getQuantite)
                .orElse(null);
    }
}
