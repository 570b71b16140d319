package eec.epi.scripts.factu;

import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.article.ArticleMappingLine;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.EpiInvoiceLineService;
import org.cyberix.service.billing.impl.article.ArticleMappingLineService;
import org.cyberix.service.catalog.impl.DiscountPlanService;
import org.cyberix.service.script.Script;

/**
 * Runs once per invoice line. A custom-field flag is set on the line, so a later run on the same
 * line returns early without changing it.
 */
@Stateless
public class InvoiceLineUpdateScript extends Script {

    private static final String INVOICE_LINES_UPDATE_JOB_EXECUTED = "invoiceLineUpdateJobExecuted";
    private static final BigDecimal MONTHLY_TARIFF_DAYS = BigDecimal.valueOf(30);


    @Inject
    private EpiInvoiceLineService invoiceLineService;

    @Inject
    private ArticleMappingLineService articleMappingLineService;

    @Inject
    private DiscountPlanService discountPlanService;


    /**
     * The steps run in a fixed order. Quantities are corrected before normalizePU divides by the
     * quantity, and the flag is set just before the single update that saves all changes.
     */
    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        // An empty context is rejected outright, while a context that only lacks the record is
        // not.
        if (methodContext.isEmpty()) {
            throw new ScriptBusinessException("Aucun contexte fourni au script de modification des lignes de facture");
        }

        InvoiceLine invoiceLine = (InvoiceLine) methodContext.getOrDefault(Script.CONTEXT_RECORD, null);
        // The check reads the custom fields of the line as passed in, before it is refreshed.
        if (alreadyProcessed(invoiceLine)) {
            log.debug("Invoice Line Update Job has already been executed for invoice line {}", invoiceLine.getId());
            return;
        }

        // Retrieve the invoicing context
        invoiceLine = invoiceLineService.refreshOrRetrieve(invoiceLine);
        // The line takes the user account of its subscription. Lines without a subscription keep
        // their own.
        Subscription subscription = invoiceLine.getSubscription();
        if (subscription != null) {
            invoiceLine.setUserAccount(subscription.getUserAccount());
        }

        // remap wrong quantities (HTA & BT)
        handleWrongQuantity(invoiceLine);

        // normalize PU
        normalizePU(invoiceLine);

        // Taxe rachat d'énergie 3% - PROD
        applyTaxeRachatEnergie(invoiceLine);

        // Special rates script
        applyDiscount(invoiceLine);

        // End of months validity for BT invoices
        adjustBtEndOfMonthValidity(invoiceLine);

        // Mark job as executed
        setFlagUpdateJobExecuted(invoiceLine);
        invoiceLineService.update(invoiceLine);
    }

    /**
     * Prorata Prime Fixe
     *
     * Le forfait mensuel de TVF (±30 j) est calculé au prorata du nombre de jours « utiles ».
     * - Jour d'entrée du prorata : inclus
     * - Jour de sortie du prorata : exclu
     *
     * Exemple : du 04/08/2025 au 08/08/2025 → 4 jours (04,05,06,07)
     */
    private void proratisationResiliation(InvoiceLine invoiceLine) {
        // On produit un prorata seulement s'il s'agit des lignes de prime fixe
        String articleCode = invoiceLine.getAccountingArticle() != null ? invoiceLine.getAccountingArticle().getCode() : null;
        if (articleCode == null
                || !(articleCode.endsWith("_PRIME_FIXE") || articleCode.endsWith("_RED_CPT"))) {
            return;
        }

        Subscription subscription = invoiceLine.getSubscription();
        if (subscription == null || subscription.getTerminationDate() == null
                || invoiceLine.getValidity() == null) {
            return; // pas de pro-rata si pas de subscription ou de prod date ou pas de période de facturation
        }

        Date from = invoiceLine.getValidity().getFrom();
        Date to   = invoiceLine.getValidity().getTo();
        Date terminationDate   = subscription.getTerminationDate();

        if (from == null || !terminationDate.after(from)) {
            // résiliation avant le début -> pas d'application
            return;
        }
        if (to != null && !terminationDate.before(to)) {
            // résiliation à la fin de la période ou après -> pas de prorata
            return;
        }

        long daysUsed = daysExcludingEnd(from, terminationDate); // exemple 04/08/2025 au 08/08/2025 = 4 jours(04,05,06,07)
        if (daysUsed <= 0) {
            return;
        }

        // 4) Calcul du nouveau montant prorata
        BigDecimal fullAmount = invoiceLine.getAmountWithoutTax();
        if (fullAmount == null) {
            return;
        }

        BigDecimal ratio = BigDecimal.valueOf(daysUsed).divide(MONTHLY_TARIFF_DAYS, 10, RoundingMode.HALF_UP);
        BigDecimal proratedAmount = fullAmount.multiply(ratio).setScale(0, RoundingMode.HALF_UP);


        // 5) Mise à jour de la ligne :
        BigDecimal quantity = invoiceLine.getQuantity();
        if (quantity != null && quantity.signum() != 0) {
            invoiceLine.setUnitPrice( proratedAmount.divide(quantity, 2, RoundingMode.HALF_UP) );
        }

        invoiceLine.getValidity().setTo(terminationDate);
        invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, proratedAmount);
    }

    /**
     * Pour les offres BT, recule d'un jour la fin de validité des lignes récurrentes
     * lorsque celle-ci tombe le premier jour du mois.
     */
    private void adjustBtEndOfMonthValidity(InvoiceLine invoiceLine) {
        // Example: a recurring BT line valid until 01/09 ends on 31/08 instead. The date is read
        // in the server's default time zone.
        Subscription subscription = invoiceLine.getSubscription();
        // The offer of the subscription must be non-null. The recurring check queries the mapping
        // lines, so it comes last and runs only when every cheaper condition already holds.
        if (subscription != null && subscription.getOffer().getCode().contains("_BT_") &&
                invoiceLine.getValidity() != null && invoiceLine.getValidity().getTo() != null
                && invoiceLine.getValidity().getTo().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getDayOfMonth() == 1
                && invoiceLine.getAccountingArticle() != null && isRecurringInvoiceLine(invoiceLine)){
            invoiceLine.getValidity().setTo(DateUtils.addDaysToDate(invoiceLine.getValidity().getTo(), -1));
        }
    }

    /**
     * A value under this custom field that is not a Boolean throws ClassCastException. A missing
     * value counts as not processed.
     */
    private boolean alreadyProcessed(InvoiceLine invoiceLine) {
        return invoiceLine.getCfValues() != null
                && invoiceLine.getCfValues().getValue(INVOICE_LINES_UPDATE_JOB_EXECUTED) != null
                && (Boolean) invoiceLine.getCfValues().getValue(INVOICE_LINES_UPDATE_JOB_EXECUTED);
    }

    /**
     * Compte les jours [from, to[ (exclusif sur la date finale)
     */
    private long daysExcludingEnd(Date from, Date to) {
        if (from == null || to == null || !from.before(to)) return 0;
        LocalDate f = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate t = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(f, t);
    }

    /**
     * Correction de la quantité pour le rachat d'énergie & EA HTA/BT : une quantité en .9999 est arrondie au supérieur,
     * une quantité en .0000 est ramenée à sa partie entière. Ex : 2.9999 -> 3 ou 45.0000 -> 45
     */
    private void handleWrongQuantity(InvoiceLine invoiceLine) {
        // The test works on the decimal text of the original quantity. Both branches therefore
        // look at the value before any rounding done here.
        BigDecimal quantity = invoiceLine.getQuantity();
        String str = quantity.toString();

        // HTA/BT EA + RACHAT
        if (invoiceLine.getAccountingArticle() != null
                && invoiceLine.getAccountingArticle().getCode().matches("AR_(HTA|BT)_(|[A-Z]+_)(RACHAT_ENER|EA(|_(HC|HP|JOUR|NUIT)))")) {

            // arrondir au supérieur
            if (str.contains(".9999")) {
                invoiceLine.setQuantity(quantity.setScale(0, RoundingMode.UP));
                // Amounts are rebuilt from the new quantity times the current unit price. Example:
                // 2.9999 becomes 3, and a unit price of 10 gives 30.
                invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, invoiceLine.getQuantity().multiply(invoiceLine.getUnitPrice()));
            }
            // arrondir à l'inférieur
            if (str.contains(".0000")) {
                invoiceLine.setQuantity(quantity.setScale(0, RoundingMode.DOWN));
                invoiceLineService.recomputeLineAmountsFromAmountWithoutTax(invoiceLine, invoiceLine.getQuantity().multiply(invoiceLine.getUnitPrice()));
            }
        }
    }

    /**
     * intValue() truncates, so any unit price whose integer part is 0 (for example 0.75) is
     * replaced. The price becomes the amount without tax divided by the quantity, to 2 decimals.
     * Example: 100 / 3 gives 33.33. A zero quantity throws ArithmeticException.
     */
    private void normalizePU(InvoiceLine invoiceLine) {
        if (invoiceLine.getUnitPrice().intValue() == 0 && invoiceLine.getAmountWithoutTax().compareTo(BigDecimal.ZERO) > 0) {
            invoiceLine.setUnitPrice(invoiceLine.getAmountWithoutTax().divide(invoiceLine.getQuantity(), 2, RoundingMode.HALF_DOWN));
        }
    }

    /**
     * Applique la taxe TAX_3_PROD aux lignes de rachat d'énergie BT/HTA,
     * hors offre BT UD et hors clients de titre ADM.
     */
    private void applyTaxeRachatEnergie(InvoiceLine invoiceLine) {

        // Only the exact codes AR_BT_RACHAT_ENER and AR_HTA_RACHAT_ENER qualify. The exclusions
        // also need a non-null offer and user account title on the subscription.
        if (invoiceLine.getAccountingArticle() != null && invoiceLine.getAccountingArticle().getCode().matches("AR_(BT|HTA)_RACHAT_ENER")) {
            // exclusion de l'offre UD et des clients ADM
            if (invoiceLine.getSubscription() != null && !invoiceLine.getSubscription().getOffer().getCode().equals("OFFRE_BT_UD")
                    && !invoiceLine.getSubscription().getUserAccount().getName().getTitle().getCode().equals("ADM")) {
                invoiceLineService.applyTaxRate(invoiceLine, "TAX_3_PROD");
            }
        }
    }

    /**
     * Custom-field code "A" (any case) means no special tariff. Lines whose article is not listed
     * for the tariff keep their current discount plan.
     */
    public void applyDiscount(InvoiceLine invoiceLine) {
        String articleCode = invoiceLine.getAccountingArticle() != null ? invoiceLine.getAccountingArticle().getCode() : null;
        String codeTarifSpecial = invoiceLine.getSubscription() != null
                ? (String) invoiceLine.getSubscription().getCfValue("cf_code_tarif_special")
                : null;

        if (codeTarifSpecial == null || "A".equalsIgnoreCase(codeTarifSpecial) || articleCode == null) {
            return;
        }

        TariffsSpecial tarif = TariffsSpecial.fromCode(codeTarifSpecial);
        if (tarif == null) {
            return;
        }

        // The tariff maps article codes to discount plan codes.
        String discountPlanCode = tarif.getEligibleArticles().get(articleCode);
        if (discountPlanCode != null) {
            invoiceLine.setDiscountPlan(discountPlanService.findByCode(discountPlanCode));
        }
    }

    /**
     * True when at least one mapping line of the article has a recurring charge template. With no
     * mapping lines the result is false.
     */
    private boolean isRecurringInvoiceLine(InvoiceLine invoiceLine) {
        Long accountingArticleId = invoiceLine.getAccountingArticle().getId();
        List<ArticleMappingLine> articleMappingLines =
                articleMappingLineService.list(new PaginationConfiguration(Map.of("accountingArticle.id", accountingArticleId)));
        return articleMappingLines.stream()
                .anyMatch(aml -> ChargeTemplate.ChargeMainTypeEnum.RECURRING.equals(aml.getChargeTemplate().getChargeMainType()));
    }

    /**
     * A new CustomFieldValues object (a clone or a fresh one) is set on the line instead of being
     * changed in place.
     */
    private void setFlagUpdateJobExecuted(InvoiceLine invoiceLine) {
        CustomFieldValues cfValues = invoiceLine.getCfValues() != null ? invoiceLine.getCfValues().clone() : new CustomFieldValues();
        cfValues.setValue(INVOICE_LINES_UPDATE_JOB_EXECUTED, true);
        invoiceLine.setCfValues(cfValues);
    }

}
