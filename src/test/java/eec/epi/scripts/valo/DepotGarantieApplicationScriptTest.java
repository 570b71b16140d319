/*
 * Runs the advance-on-consumption deposit script against a wallet operation and checks in the
 * database what it leaves behind. Each test first commits its data through advance and deposit,
 * each in its own transaction, so the script can see it. It then runs the script in one of two
 * ways: over the HTTP script endpoint, which takes the operation by entity name and id, or in
 * process through run, which hands over the loaded operation so business exceptions reach
 * assertThrows. Results are read back with plain SQL rather than through the entity manager, and
 * assertOperation checks the rated operation last.
 */
package eec.epi.scripts.valo;

import static eec.epi.scripts.valo.ValoData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.Currency;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/**
 * The advance on consumption, rated on a wallet operation: a new deposit (invoiced, numbered and recorded), a
 * validated deposit replaced by a larger one, or a refund drawn on the balance of the paid deposits.
 */
class DepotGarantieApplicationScriptTest extends ContainerTest {

    /**
     * Fully qualified script name, used both in the endpoint path and for in-process execution.
     */
    private static final String SCRIPT = "eec.epi.scripts.valo.DepotGarantieApplicationScript";

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private WalletOperationService walletOperationService;

    @Test
    void withoutDepositTheAdvanceBecomesANewDepositItsInvoiceAndRecordedInvoice() throws Exception {
        // Reads the template's instantiation counter before the run; it is null when the template
        // has never been instantiated.
        WalletOperation wo = advance(5000.0);
        Long before = (Long) sql("select number_of_instantiation from security_deposit_template where template_name = 'AVANCE_SUR_CONSOMMATION'").get(0)
                .get("number_of_instantiation");

        // The endpoint returns the request context unchanged as the response body, which the next
        // assertion checks.
        String answer = http("POST", "/scripts/" + SCRIPT + "/execute", "{\"CONTEXT_ENTITY\":{\"entity\":\"WalletOperation\",\"id\":" + wo.getId() + "}}")
                .body();

        assertEquals("{\"CONTEXT_ENTITY\":{\"entity\":\"WalletOperation\",\"id\":" + wo.getId() + "}}", answer);
        // The subscription has no other deposit, so the first row is the one the script created.
        Map<String, Object> deposit = sql("select d.code, d.amount, d.status, c.currency_code, d.security_deposit_invoice_id from security_deposit d"
                + " join billing_currency c on c.id = d.currency_id where d.subscription_id = ?", wo.getSubscription().getId()).get(0);
        assertEquals(List.of(5000, "VALIDATED", "XPF"), List.of(((BigDecimal) deposit.get("amount")).intValue(), deposit.get("status"), deposit.get("currency_code")));
        // The counter goes up by one, starting from 1 when it was null: for example 4 before gives
        // 5 after.
        assertEquals(before == null ? 1 : before + 1, sql("select number_of_instantiation from security_deposit_template where template_name = ?",
                "AVANCE_SUR_CONSOMMATION").get(0).get("number_of_instantiation"));
        Long invoiceId = (Long) deposit.get("security_deposit_invoice_id");
        // The deposit's invoice is validated and unpaid, numbered as its own id padded to nine
        // digits (id 42 gives 000000042). It has exactly one billed line of 5000 with tax and is
        // recorded as an account operation of transaction type I, coded DEB_SD, for 5000.
        assertEquals(List.of(Map.of("status", "VALIDATED", "payment_status", "UNPAID", "invoice_number", String.format("%09d", invoiceId), "lines", 1L,
                "recorded", "DEB_SD", "amount", 5000)),
                sql("select i.status, i.payment_status, i.invoice_number, (select count(*) from billing_invoice_line l where l.invoice_id = i.id"
                        + " and l.amount_with_tax = 5000 and l.status = 'BILLED') lines, ao.code recorded, ao.amount::int amount from billing_invoice i"
                        + " join account_operation ao on ao.id = i.recorded_invoice_id and ao.transaction_type = 'I' where i.id = ?", invoiceId));
        // The code is the template name followed by the counter value before the run, so a counter
        // of 4 gives AVANCE_SUR_CONSOMMATION-4 and a null counter gives the suffix 0.
        assertEquals(String.valueOf(deposit.get("code")), "AVANCE_SUR_CONSOMMATION-" + (before == null ? 0 : before));
        // The operation itself ends treated, with amounts of 0 at the zero tax.
        assertOperation(wo, "TREATED", 0);
    }

    @Test
    void aValidatedDepositIsCancelledAndReplacedByOneOfBothAmounts() throws Exception {
        WalletOperation wo = advance(5000.0);
        // The validated deposit of 2000 is the one to replace; the canceled one of 900 must stay
        // out of the sum.
        Long old = deposit(wo, SecurityDepositStatusEnum.VALIDATED, "2000", "0");
        deposit(wo, SecurityDepositStatusEnum.CANCELED, "900", "0");

        run(wo);

        assertEquals(List.of(Map.of("status", "CANCELED", "cancel_reason", "Replaced by recent security deposit")),
                sql("select status, cancel_reason from security_deposit where id = ?", old));
        // Exactly one validated deposit remains: 2000 + 5000 = 7000, with the 900 of the canceled
        // deposit not added.
        assertEquals(List.of(7000), sql("select amount from security_deposit where subscription_id = ? and status = 'VALIDATED'",
                wo.getSubscription().getId()).stream().map(row -> ((BigDecimal) row.get("amount")).intValue()).toList());
        assertOperation(wo, "TREATED", 0);
    }

    @Test
    void aRefundIsDrawnOnTheLargestPaidBalancesFirst() throws Exception {
        // A negative advance asks for a refund of 450.
        WalletOperation wo = advance(-450.0);
        // Paid deposits whose balance equals their amount: 300 locked and 200 on hold, 500 in all.
        Long locked = deposit(wo, SecurityDepositStatusEnum.LOCKED, "300", "300");
        Long hold = deposit(wo, SecurityDepositStatusEnum.HOLD, "200", "200");

        run(wo);

        // One refund debit per drawn deposit: the 300 balance is emptied first, then the remaining
        // 150 comes out of the 200, leaving 50.
        assertEquals(List.of(List.of(locked, 300, 0), List.of(hold, 150, 50)),
                sql("select d.id, t.amount, d.current_balance from security_deposit_transaction t join security_deposit d on d.id = t.security_deposit_id"
                        + " where d.subscription_id = ? and t.transaction_category = 'DEBIT' and t.operation = 'REFUND_SECURITY_DEPOSIT' order by d.id",
                        wo.getSubscription().getId()).stream()
                        .map(row -> List.of(row.get("id"), ((BigDecimal) row.get("amount")).intValue(), ((BigDecimal) row.get("current_balance")).intValue()))
                        .toList());
        // A refund leaves the operation open with its -450, now at the zero tax.
        assertOperation(wo, "OPEN", -450);
    }

    @Test
    void aRefundLargerThanThePaidBalancesIsRefused() throws Exception {
        // 600 is asked against at most 500 of balances.
        WalletOperation wo = advance(-600.0);
        deposit(wo, SecurityDepositStatusEnum.LOCKED, "300", "300");
        deposit(wo, SecurityDepositStatusEnum.UNLOCKED, "200", "200");

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(wo));

        assertEquals("La balance courante du dépôt de garantie ne doit pas être négative", e.getMessage());
        // The refusal must leave no transaction on any deposit of the subscription, not even on
        // balances that could have been drawn.
        assertEquals(List.of(), sql("select t.id from security_deposit_transaction t join security_deposit d on d.id = t.security_deposit_id"
                + " where d.subscription_id = ?", wo.getSubscription().getId()));
    }

    @Test
    void aNewAdvanceBesidePaidDepositsIsANewDeposit() throws Exception {
        // An advance of 800 beside a locked deposit must become a separate deposit rather than be
        // added to the locked one.
        WalletOperation wo = advance(800.0);
        deposit(wo, SecurityDepositStatusEnum.LOCKED, "300", "300");

        run(wo);

        // The locked row is filtered out, so only the new deposit of 800 is expected.
        assertEquals(List.of(Map.of("status", "VALIDATED", "amount", 800)), sql("select status, amount::int amount from security_deposit"
                + " where subscription_id = ? and status <> 'LOCKED'", wo.getSubscription().getId()));
        assertOperation(wo, "TREATED", 0);
    }

    @Test
    void anAdvanceWithoutAmountIsRefused() throws Exception {
        // No attribute instance is created, and the script reports this as an advance of 0.
        WalletOperation wo = advance(null);

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(wo));

        assertEquals("Le montant de l'avance sur consommation ne doit pas être 0.", e.getMessage());
    }

    @Test
    void depositsOnHoldOnlyAreNotHandled() throws Exception {
        WalletOperation wo = advance(5000.0);
        // A positive advance facing only a deposit on hold, with none validated, is a case the
        // script refuses.
        deposit(wo, SecurityDepositStatusEnum.HOLD, "200", "200");

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(wo));

        assertEquals("Cas de dépôt de garantie non encore géré (statut HOLD)", e.getMessage());
    }

    /**
     * A wallet operation of 1000 with 10 % tax, whose service instance is configured with that advance (none when
     * null); the platform's reference data (provider, XPF, zero tax, deposit template, DEB_SD) made once.
     */
    private WalletOperation advance(Double amount) throws Exception {
        // Commits before the script runs, so both the endpoint and the in-process script see the
        // data.
        return inTransaction(() -> {
            EntityManager em = walletOperationService.getEntityManager();
            // Reference rows are shared by all tests and looked up first, so repeated calls don't
            // create duplicates.
            referenceData(em);
            ValoData data = new ValoData(em);
            // The advance is read from the service instance's attribute
            // montant_avance_sur_consommation; its sign tells a deposit (positive) from a refund
            // (negative).
            if (amount != null) {
                Attribute attribute = new Attribute();
                attribute.setCode("montant_avance_sur_consommation");
                em.persist(attribute);
                AttributeInstance attributeInstance = new AttributeInstance();
                attributeInstance.setAttribute(attribute);
                attributeInstance.setServiceInstance(data.serviceInstance);
                attributeInstance.setDoubleValue(amount);
                em.persist(attributeInstance);
            }
            WalletOperation wo = data.walletOperation(day(1, 1), day(2, 1));
            // Starting amounts are 1000 and 1100 at 10 %, so assertOperation shows the script
            // replacing them with its own amounts at the zero tax.
            wo.setAmountWithoutTax(new BigDecimal("1000"));
            wo.setTaxPercent(BigDecimal.TEN);
            wo.setAmountWithTax(new BigDecimal("1100"));
            return wo;
        });
    }

    /**
     * Creates each reference row only when a query on its key finds none; the zero tax is matched
     * on its percent, so any existing zero-percent tax counts, whatever its code.
     */
    private static void referenceData(EntityManager em) {
        if (em.createQuery("select p from Provider p where p.code = 'default'").getResultList().isEmpty()) {
            Provider provider = new Provider();
            provider.setCode("default");
            em.persist(provider);
        }
        if (em.createQuery("select c from Currency c where c.currencyCode = 'XPF'").getResultList().isEmpty()) {
            Currency currency = new Currency();
            currency.setCurrencyCode("XPF");
            em.persist(currency);
        }
        if (em.createQuery("select t from Tax t where t.percent = 0").getResultList().isEmpty()) {
            Tax tax = new Tax();
            tax.setCode("TAX_00");
            tax.setPercent(BigDecimal.ZERO);
            em.persist(tax);
        }
        if (em.createQuery("select t from SecurityDepositTemplate t where t.templateName = 'AVANCE_SUR_CONSOMMATION'").getResultList().isEmpty()) {
            SecurityDepositTemplate template = new SecurityDepositTemplate();
            template.setCode("AVANCE_SUR_CONSOMMATION");
            template.setTemplateName("AVANCE_SUR_CONSOMMATION");
            em.persist(template);
        }
        if (em.createQuery("select t from OCCTemplate t where t.code = 'DEB_SD'").getResultList().isEmpty()) {
            OCCTemplate occTemplate = new OCCTemplate();
            occTemplate.setCode("DEB_SD");
            // A debit template whose code the deposit invoice's recorded account operation is
            // expected to carry.
            occTemplate.setOccCategory(OperationCategoryEnum.DEBIT);
            em.persist(occTemplate);
        }
    }

    /**
     * Persists a deposit on the operation's subscription in its own transaction and returns its
     * id; amount and balance are given apart, so a deposit can be fully paid (balance equal to
     * amount) or not.
     */
    private Long deposit(WalletOperation wo, SecurityDepositStatusEnum status, String amount, String balance) throws Exception {
        return inTransaction(() -> {
            SecurityDeposit deposit = new SecurityDeposit();
            deposit.setCode("SD-" + status + "-" + wo.getId());
            deposit.setSubscription(wo.getSubscription());
            deposit.setStatus(status);
            deposit.setAmount(new BigDecimal(amount));
            deposit.setCurrentBalance(new BigDecimal(balance));
            walletOperationService.getEntityManager().persist(deposit);
            return deposit.getId();
        });
    }

    /**
     * Passes the operation object itself rather than its id, and lets any exception the script
     * throws reach the caller.
     */
    private void run(WalletOperation wo) {
        Map<String, Object> context = new HashMap<>();
        context.put(Script.CONTEXT_ENTITY, wo);
        scriptInstanceService.execute(SCRIPT, context);
    }

    /** The operation's status and amount (with tax = without tax), taxed at the zero tax. */
    private void assertOperation(WalletOperation wo, String status, int amount) throws Exception {
        // Joins the operation's tax, so both the percent copied on the operation and the tax's own
        // percentage are checked as 0; amounts are cast to int in SQL so they compare with Java
        // integers.
        assertEquals(List.of(Map.of("status", status, "amount_without_tax", amount, "amount_with_tax", amount, "tax_percent", 0, "percent", 0)),
                sql("select w.status, w.amount_without_tax::int amount_without_tax, w.amount_with_tax::int amount_with_tax,"
                        + " w.tax_percent::int tax_percent, t.tax_percentage::int percent from billing_wallet_operation w join billing_tax t on t.id = w.tax_id"
                        + " where w.id = ?", wo.getId()));
    }
}
