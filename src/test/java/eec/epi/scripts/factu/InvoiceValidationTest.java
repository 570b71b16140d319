/*
 * Checks invoice validation in two ways. invoiceThroughBillingRun gives the COM invoice type an
 * executor script and rules, then invoices an open line through InvoiceService. It reads back the
 * status, the rejecting rule and the reason. The other tests call one rule script at a time
 * through status(), which fills a context with the invoice and key/value parameters and returns
 * the InvoiceValidation.STATUS left in it. Each compares an invoice built to pass with one built
 * to fail, each invoice made by invoice() on its own FactuData hierarchy.
 */
package eec.epi.scripts.factu;

import static eec.epi.scripts.factu.FactuData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eec.epi.constant.enums.conso.TypeConso;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.billing.InvoiceValidationRule;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.model.scripts.ScriptParameter;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** Invoice validation: the invoice type's rules run by the executor while invoicing, and each rule script on an invoice made to pass and one made to fail. */
class InvoiceValidationTest extends ContainerTest {

    /**
     * End of January and end of February 2025, used both as invoice dates and as validity bounds.
     */
    private static final Date JAN = date(2025, 1, 31);
    private static final Date FEB = date(2025, 2, 28);

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private InvoiceService invoiceService;

    @Test
    void invoicingRunsTheTypeRules() throws Exception {
        // A period from 2025-01-01 to 2025-01-31 is expected to pass both rules, leaving the
        // invoice DRAFT with no rejecting rule.
        Object[] passing = invoiceThroughBillingRun(date(2025, 1, 1), date(2025, 1, 31));
        assertEquals(InvoiceStatusEnum.DRAFT, passing[0]);
        assertEquals(null, passing[1]);
    }

    @Test
    void rejectionIsRecordedAgainstTheFailingRule() throws Exception {
        // Ending on 2025-02-15, the period runs past a month, so RULE_PERIOD is expected to reject
        // the invoice. The energy article is billed, so RULE_LINES is not the one recorded.
        Object[] failing = invoiceThroughBillingRun(date(2025, 1, 1), date(2025, 2, 15));
        assertEquals(InvoiceStatusEnum.REJECTED, failing[0]);
        assertEquals("RULE_PERIOD", failing[1]);
        // The reason is "Rejected by rule " followed by the failing rule's description.
        assertEquals("Rejected by rule Période de consommation hors limites", failing[2]);
    }

    @Test
    void invoicePeriod() throws Exception {
        // One month of consumption, compared with about six weeks.
        Long month = invoice("OFFRE_BT_UD", "BT", d -> lines(d, d.invoice(FEB, "100"), "AR_BT_BASE_EA", date(2025, 1, 1), date(2025, 1, 31)));
        Long sixWeeks = invoice("OFFRE_BT_UD", "BT", d -> lines(d, d.invoice(FEB, "100"), "AR_BT_BASE_EA", date(2025, 1, 1), date(2025, 2, 15)));
        assertEquals(true, status("InvoicePeriodValidationScript", month));
        assertEquals(false, status("InvoicePeriodValidationScript", sixWeeks));
    }

    @Test
    void invoiceLinesControl() throws Exception {
        Long withEnergy = invoice("OFFRE_BT_UD", "BT", d -> lines(d, d.invoice(FEB, "100"), "AR_BT_BASE_EA", JAN, FEB));
        // The same invoice but with the AR_BT_PRIME_FIXE article, so the required AR_BT_BASE_EA
        // line is missing.
        Long withoutEnergy = invoice("OFFRE_BT_UD", "BT", d -> lines(d, d.invoice(FEB, "100"), "AR_BT_PRIME_FIXE", JAN, FEB));
        assertEquals(true, status("InvoiceLinesControlScript", withEnergy, "articleCodes", articles("AR_BT_BASE_EA")));
        assertEquals(false, status("InvoiceLinesControlScript", withoutEnergy, "articleCodes", articles("AR_BT_BASE_EA")));
    }

    @Test
    void consumptionDrop() throws Exception {
        Long steady = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "900"));
        Long dropped = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "500"));
        // Key/value pairs passed into the script context. January's 1000 against February's 900 is
        // a 10% fall, and against 500 a 50% fall; ecart is 30.
        Object[] params = { "articles", articles("AR_BT_BASE_EA"), "ecart", 30, "period", "M-2" };
        assertEquals(true, status("ConsumptionDropValidationScript", steady, params));
        assertEquals(false, status("ConsumptionDropValidationScript", dropped, params));
    }

    @Test
    void amountGap() throws Exception {
        Long close = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "1050"));
        Long far = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "2000"));
        // 1050 against 1000 is a 5% gap and 2000 a 100% gap; with ecart 10.0 only the first is
        // expected to pass.
        Object[] params = { "ecart", 10.0, "domaineTension", "BT", "previousPeriod", "M-1" };
        assertEquals(true, status("ControleEcartMontantFactureScript", close, params));
        assertEquals(false, status("ControleEcartMontantFactureScript", far, params));
    }

    @Test
    void articleGap() throws Exception {
        Long close = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "1050"));
        Long far = invoice("OFFRE_BT_UD", "BT", d -> previousAndCurrent(d, "1000", "2000"));
        // The same data and thresholds as amountGap, plus an articles parameter.
        Object[] params = { "ecart", 10.0, "domaineTension", "BT", "previousPeriod", "M-1", "articles", articles("AR_BT_BASE_EA") };
        assertEquals(true, status("EcartArticleScript", close, params));
        assertEquals(false, status("EcartArticleScript", far, params));
    }

    @Test
    void dcReadingAndObservation() throws Exception {
        // An RE reading with no observation, a DC reading, and an RE reading with observation Z.
        // Each check is expected to fail only on the invoice carrying its case.
        Long plain = invoice("OFFRE_BT_UD", "BT", d -> withReleve(d, "RE", null));
        Long dc = invoice("OFFRE_BT_UD", "BT", d -> withReleve(d, "DC", null));
        Long observed = invoice("OFFRE_BT_UD", "BT", d -> withReleve(d, "RE", "Z"));
        assertEquals(true, status("IndexDcValidationScript", plain));
        assertEquals(false, status("IndexDcValidationScript", dc));
        assertEquals(true, status("ObservationReleveValidationScript", plain));
        assertEquals(false, status("ObservationReleveValidationScript", observed));
    }

    @Test
    void htaPowerGap() throws Exception {
        // Against the 100 subscribed, PA-PS is -5 for 95 and 30 for 130. With operator "<" and
        // valeur 10, only the first is expected to pass.
        Long within = invoice("OFFRE_HTA_CU", "HTA", d -> withPowerReached(d, "95"));
        Long over = invoice("OFFRE_HTA_CU", "HTA", d -> withPowerReached(d, "130"));
        Object[] params = { "valeur", 10, "Operateur", "<", "Ecart", "PA-PS" };
        assertEquals(true, status("HtaParametersValidationScript", within, params));
        assertEquals(false, status("HtaParametersValidationScript", over, params));
    }

    @Test
    void energyBuyback() throws Exception {
        // A January buyback invoice in an earlier run, then the February one checked. The "first"
        // case has no earlier buyback invoice and is expected to fail.
        Long known = invoice("OFFRE_BT_UD", "BT", d -> {
            lines(d, d.invoice(JAN, "50"), "AR_BT_RACHAT_ENER", date(2025, 1, 1), JAN);
            d.nextRun();
            return lines(d, d.invoice(FEB, "50"), "AR_BT_RACHAT_ENER", JAN, FEB);
        });
        Long first = invoice("OFFRE_BT_UD", "BT", d -> lines(d, d.invoice(FEB, "50"), "AR_BT_RACHAT_ENER", JAN, FEB));
        assertEquals(true, status("RachatEnergieValidationScript", known));
        assertEquals(false, status("RachatEnergieValidationScript", first));
    }

    /**
     * Invoices, with the automatic check, an open energy line over [from, to] of a new subscription; the COM type's
     * validation script is the executor with two rules in force: the energy article must be billed (SUSPECT when
     * not), then the consumption period must hold in a month (REJECTED). Answers the invoice's status, the code of the rule it
     * was rejected by, and the reason.
     */
    private Object[] invoiceThroughBillingRun(Date from, Date to) throws Exception {
        // A one-element array lets the lambda hand the FactuData to the invoicing call that
        // follows.
        FactuData[] data = new FactuData[1];
        inTransaction(() -> {
            data[0] = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            typeRules(data[0]);
            // A null invoice leaves the line uninvoiced on the current run, and the line is
            // switched to OPEN.
            data[0].line(null, "AR_BT_BASE_EA", "100", "1", from, to).setStatus(InvoiceLineStatusEnum.OPEN);
            return null;
        });
        List<Invoice> invoices = invoiceService.createAggregatesAndInvoiceWithILInNewTransaction(data[0].subscription, data[0].billingRun, null, null,
                null, null, null, false, true, false);
        return inTransaction(() -> {
            // The invoice is reloaded by id in a new transaction to read what invoicing stored.
            Invoice invoice = invoiceService.findById(invoices.get(0).getId());
            return new Object[] { invoice.getStatus(), invoice.getRejectedByRule() == null ? null : invoice.getRejectedByRule().getCode(),
                    invoice.getRejectReason() };
        });
    }

    /** The executor and its two rules on the COM type, made once. */
    private static void typeRules(FactuData d) {
        InvoiceType type = d.invoiceType("COM");
        // The COM type is shared by code, so its rules are added only once. Later calls find the
        // executor already set and return.
        if (type.getInvoiceValidationScript() != null) {
            return;
        }
        type.setInvoiceValidationScript(script(d, "InvoiceValidationExecutorScript"));
        ScriptInstance linesControl = script(d, "InvoiceLinesControlScript");
        // articleCodes is declared as a comma-separated list of AccountingArticle, the same form
        // articles() builds.
        linesControl.getScriptParameters().add(new ScriptParameter("articleCodes", "org.cyberix.model.article.AccountingArticle", true, ","));
        // RULE_LINES fails to SUSPECT and RULE_PERIOD to REJECTED, each with its own description.
        rule(d, type, "RULE_LINES", 1, linesControl, InvoiceStatusEnum.SUSPECT, "Ligne d'énergie absente").getRuleValues().put("articleCodes", "AR_BT_BASE_EA");
        rule(d, type, "RULE_PERIOD", 2, script(d, "InvoicePeriodValidationScript"), InvoiceStatusEnum.REJECTED, "Période de consommation hors limites");
        // not yet in force: it would fail every invoice
        InvoiceValidationRule future = rule(d, type, "RULE_FUTURE", 0, linesControl, InvoiceStatusEnum.REJECTED, "Article inconnu");
        future.getRuleValues().put("articleCodes", "AR_BT_RACHAT_ENER");
        // Valid only from 2030-01-01, while rule() makes every other rule valid from 2020-01-01.
        future.setValidFrom(date(2030, 1, 1));
    }

    private static ScriptInstance script(FactuData d, String name) {
        ScriptInstance script = new ScriptInstance();
        // Script instances are identified by the fully qualified class name under
        // eec.epi.scripts.factu.
        script.setCode("eec.epi.scripts.factu." + name);
        d.em.persist(script);
        return script;
    }

    private static InvoiceValidationRule rule(FactuData d, InvoiceType type, String code, int priority, ScriptInstance script, InvoiceStatusEnum failStatus,
            String description) {
        InvoiceValidationRule rule = new InvoiceValidationRule();
        rule.setCode(code);
        rule.setDescription(description);
        rule.setInvoiceType(type);
        rule.setPriority(priority);
        rule.setValidationScript(script);
        rule.setFailStatus(failStatus);
        rule.setValidFrom(date(2020, 1, 1));
        d.em.persist(rule);
        // Also added to the type's in-memory collection, so code reading the type in the same
        // persistence context sees the rule.
        type.getInvoiceValidationRules().add(rule);
        return rule;
    }

    /** Makes an account hierarchy on the offer and, with it, the invoice to check; answers that invoice's id. */
    private Long invoice(String offer, String voltage, Function<FactuData, Invoice> make) throws Exception {
        // The hierarchy and its invoice are built in one transaction, and only the invoice id
        // leaves it.
        return inTransaction(() -> make.apply(new FactuData(invoiceService.getEntityManager(), offer, voltage)).getId());
    }

    private static Invoice lines(FactuData d, Invoice invoice, String article, Date from, Date to) {
        // Quantity 100 at the amount divided by 100 keeps the line total equal to the invoice
        // amount; for example, "1050" gives 10.5. Division by 100 always terminates, so the exact
        // divide cannot throw.
        d.line(invoice, article, "100", invoice.getAmountWithoutTax().divide(BigDecimal.valueOf(100)).toPlainString(), from, to);
        return invoice;
    }

    /** An energy invoice of January, then the February one to check. */
    private static Invoice previousAndCurrent(FactuData d, String january, String february) {
        lines(d, d.invoice(JAN, january), "AR_BT_BASE_EA", date(2025, 1, 1), JAN);
        // February's invoice goes to a new run, and January's stays in the earlier one.
        d.nextRun();
        return lines(d, d.invoice(FEB, february), "AR_BT_BASE_EA", JAN, FEB);
    }

    /** An energy invoice whose line was rated from a reading (EDR parameter9) of that reading code and observation. */
    private static Invoice withReleve(FactuData d, String codeReleve, String codeObservation) {
        Releve releve = new Releve();
        releve.setCodeReleve(codeReleve);
        releve.setCodeObservation(codeObservation);
        releve.setDateReleve(FEB);
        d.em.persist(releve);
        Invoice invoice = d.invoice(FEB, "100");
        InvoiceLine line = d.line(invoice, "AR_BT_BASE_EA", "100", "1", JAN, FEB);
        EDR edr = new EDR();
        // The EDR refers to the reading only through parameter9, which holds the reading's id as
        // text, read after the reading is persisted.
        edr.setParameter9(String.valueOf(releve.getId()));
        d.em.persist(edr);
        // The rated transaction and the wallet operation tie the invoice line and the invoice to
        // that EDR.
        RatedTransaction ratedTransaction = new RatedTransaction();
        ratedTransaction.setInvoiceLine(line);
        ratedTransaction.setInvoice(invoice);
        ratedTransaction.setEdr(edr);
        d.em.persist(ratedTransaction);
        WalletOperation walletOperation = new WalletOperation();
        walletOperation.setEdr(edr);
        walletOperation.setRatedTransaction(ratedTransaction);
        d.em.persist(walletOperation);
        return invoice;
    }

    /** An HTA invoice of a subscription of 100 kVA whose billing cycle holds a reading of the power reached. */
    private static Invoice withPowerReached(FactuData d, String kva) {
        // The subscribed power of 100 that the reached power is compared against.
        d.subscription.setCfValue("cf_puissance_souscrite", 100.0);
        Pds pds = new Pds();
        pds.setIdPds("PDS-" + d.suffix);
        d.em.persist(pds);
        Access access = new Access();
        // The access user id equals the PDS id, linking the subscription to the PDS the reading
        // belongs to.
        access.setAccessUserId(pds.getIdPds());
        access.setSubscription(d.subscription);
        d.em.persist(access);
        Releve releve = new Releve();
        releve.setPds(pds);
        releve.setDateReleve(FEB);
        d.em.persist(releve);
        Mesure mesure = new Mesure();
        mesure.setReleve(releve);
        d.em.persist(mesure);
        Conso conso = new Conso();
        // The reached power is the Conso quantity, tied to the reading through its previous
        // Mesure.
        conso.setTypeConso(TypeConso.PUISSANCE_MAX_ATTEINTE_KVA);
        conso.setQuantite(new BigDecimal(kva));
        conso.setPreviousMesure(mesure);
        d.em.persist(conso);
        return lines(d, d.invoice(FEB, "1000"), "AR_HTA_EA", JAN, FEB);
    }

    private List<Object> articles(String... codes) {
        // Parses the comma-joined codes as a list of AccountingArticle, the form the rule scripts'
        // article parameters take.
        return scriptInstanceService.parseListFromString(String.join(",", codes), "org.cyberix.model.article.AccountingArticle", ",");
    }

    /** Runs the rule script on the invoice with the parameters (key, value, ...); answers InvoiceValidation.STATUS. */
    private Object status(String script, Long invoiceId, Object... parameters) throws Exception {
        return inTransaction(() -> {
            Map<String, Object> context = new HashMap<>();
            context.put(Script.CONTEXT_ENTITY, invoiceService.findById(invoiceId));
            // Parameters come in key/value pairs. An odd count throws on parameters[i + 1], and a
            // key that is not a String throws a ClassCastException.
            for (int i = 0; i < parameters.length; i += 2) {
                context.put((String) parameters[i], parameters[i + 1]);
            }
            scriptInstanceService.execute("eec.epi.scripts.factu." + script, context);
            // The script leaves its verdict in the context, and the callers compare it with true
            // or false.
            return context.get("InvoiceValidation.STATUS");
        });
    }
}
