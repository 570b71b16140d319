package eec.epi.scripts.factu;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.billing.InvoiceValidationRule;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.script.ScriptInterface;

/**
 * <p> Script générique d'exécution d'une <strong>chaine de règles de validations</strong> pour les factures. </p>
 * <p> Ce script exécute une liste de <i>Script</i> définies dans {@link org.cyberix.model.billing.InvoiceType InvoiceType} </p>
 */
@Stateless
public class InvoiceValidationExecutorScript extends Script {

    private static final String DELIMITER = ",";
    private static final int MAX_REJECTION_REASON_LENGTH = 255;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private InvoiceTypeService invoiceTypeService;

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {

        Invoice invoice = (Invoice) context.get("CONTEXT_ENTITY");
        // The type is refreshed so that its validation rules can be read.
        InvoiceType invoiceType = invoiceTypeService.refreshOrRetrieve(invoice.getInvoiceType());

        if (invoiceType.getInvoiceValidationRules() == null || invoiceType.getInvoiceValidationRules().isEmpty()) {
            log.debug("Invoice type {} has no validation rules", invoice.getInvoiceType());
            return;
        }

        // The argument only sets the initial capacity. The length limit is applied further down.
        StringBuilder rejectionReasons = new StringBuilder(MAX_REJECTION_REASON_LENGTH);
        List<InvoiceValidationRule> invoiceValidationRules = getValidationRules(invoiceType, invoice.getInvoiceDate());
        InvoiceValidationRule failedRule = null;
        // All rules share one context. Parameter values a rule puts in the context stay there for
        // the rules that follow. Each script must write a Boolean status.
        for (InvoiceValidationRule rule : invoiceValidationRules) {
            // Initialisation du script en fonction de la règle ainsi que l'injection des variables contextuelles (ruleValues and contextuelles)
            ScriptInterface validationRuleScript = injectScriptParameters(context, rule);
            // Execution du script
            context.remove("InvoiceValidation.REASON");
            validationRuleScript.execute(context);

            if (!(Boolean) context.get("InvoiceValidation.STATUS")) {
                failedRule = failedRule == null ? rule : failedRule;
                if (rejectionReasons.length() > 0) {
                    rejectionReasons.append(DELIMITER);
                }
                // The reason comes from the context when it is not blank. Otherwise the rule
                // description is used. Reasons are joined with commas.
                rejectionReasons.append(StringUtils.isNotBlank((String) context.get("InvoiceValidation.REASON")) ? (String) context.get("InvoiceValidation.REASON") : rule.getDescription());
            }
        }

        if (rejectionReasons.length() > 0) {
            log.debug("Invoice {} rejected by rules : {}", invoice.getInvoiceNumberOrTemporaryNumber(), rejectionReasons);
            // Rejection is recorded against the first failing rule in priority order, and the
            // status becomes that rule's fail status.
            invoice.setRejectedByRule(failedRule);
            context.put("InvoiceValidation.STATUS", failedRule.getFailStatus());
            // The text is cut at 255 characters, which may split a reason. If the cut lands just
            // after a comma, that comma is removed.
            String reason = rejectionReasons.length() > MAX_REJECTION_REASON_LENGTH ? rejectionReasons.substring(0, MAX_REJECTION_REASON_LENGTH) : rejectionReasons.toString();
            context.put("InvoiceValidation.REASON", org.apache.commons.lang3.StringUtils.removeEnd(reason, DELIMITER));
        }

    }

    /**
     * Retourne toutes les règles de validations applicable pour le type de facture (invoiceType), dans l'ordre de priorité
     *
     * @param invoiceType type de facture
     * @return les règles de validations pour le type de facture
     */
    private List<InvoiceValidationRule> getValidationRules(InvoiceType invoiceType, Date invoiceDate) {
        // Sub-rules are excluded. The date check ignores time of day. The sort is ascending and
        // stable, so a lower priority value runs first and ties keep their stored order.
        return invoiceType.getInvoiceValidationRules()
                .stream()
                // Filtre des règles sans règle parente et valides à la date de facture
                .filter(rule -> Objects.isNull(rule.getParentRule()) && DateUtils.isWithinDateWithoutTime(invoiceDate, rule.getValidFrom(), rule.getValidTo()))
                // Tri par priorité
                .sorted(Comparator.comparingInt(InvoiceValidationRule::getPriority))
                .collect(Collectors.toList());
    }

    /**
     * Préparation du contexte d'exécution du script pour une règle d'invalidation spécifique :
     * <ul>
     * <li> <strong>Contexte</strong> : Injection dans le contexte des paramètres du script ayant une valeur dans la règle
     * <li> Remplacement des valeurs des paramètres des scripts de la règle par les valeurs de la règle,
     * </ul>
     * <p> Instanciation et retour du script de la règle. </p>
     *
     * @param methodContext   contexte
     * @param validationRule  règle récupérée
     * @return script instancié
     */
    private ScriptInterface injectScriptParameters(Map<String, Object> methodContext, InvoiceValidationRule validationRule) {
        ScriptInstance scriptInstance = scriptInstanceService.refreshOrRetrieve(validationRule.getValidationScript());
        ScriptInterface validationRuleScript = scriptInstanceService.getScriptInstance(scriptInstance.getCode());
        // Remplacement des valeurs du scripts's par les valeurs de la règle
        if (!org.apache.commons.collections4.MapUtils.isEmpty(validationRule.getRuleValues())) {
            // Only parameters that have a value in the rule are written to the context. Values
            // pass through String.valueOf, so a null value is parsed from "null". Collection
            // parameters are split with their own separator.
            scriptInstance.getScriptParameters().forEach(sp -> {
                if (validationRule.getRuleValues().containsKey(sp.getCode())) {
                    methodContext.put(sp.getCode(),
                            sp.isCollection()
                                    ? scriptInstanceService.parseListFromString(String.valueOf(validationRule.getRuleValues().get(sp.getCode())), sp.getClassName(), sp.getValuesSeparator())
                                    : scriptInstanceService.parseObjectFromString(String.valueOf(validationRule.getRuleValues().get(sp.getCode())), sp.getClassName()));
                }
            });
        }
        return validationRuleScript;
    }
}
