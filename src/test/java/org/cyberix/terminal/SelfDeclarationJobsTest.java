/*
 * Drives the self-declaration batch jobs end to end. Each test builds an account and a
 * subscription with the base-class helpers, posts a terminal report to the /terminalReport/self
 * endpoint and runs a job by template name. It then checks the outcome by reading the database
 * directly. The first test expects SelfCreationJob to mark the SLM file DONE and record one
 * terminal of the declared type. The second expects SelfDeclarationJob to create both terminals,
 * raise the service quantity by the number of serials and book exactly one one-shot charge.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.utils.DateUtils;
import org.junit.jupiter.api.Test;

class SelfDeclarationJobsTest extends TerminalTestBase {

    @Inject
    ScriptInstanceService scriptInstanceService;

    @Test
    void selfCreationCreatesTheDeclaredTerminals() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SELF_DECLARATION", 1);
        String serial = unique("SN");
        assertEquals(200, http("POST", "/terminalReport/self", report(account.getCode(), "2024-03", subscription.getCode(), serial)).statusCode());

        runJob("SelfCreationJob", Map.of());

        assertEquals("DONE", slmFile(account.getCode()).get("STATUS"));
        assertEquals(List.of(Map.of("type", "PR_SELF_DECLARATION")), sql("select type from ing_terminal where serial_number = ?", serial));
    }

    @Test
    void selfDeclarationCreatesTerminalsRaisesTheQuantityAndCharges() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SELF_DECLARATION", 3);
        // ZA01 = 2.5 is the factor the expected charge at the end multiplies by, together with 3,
        // the subscription's starting quantity.
        attribute(subscription, "PR_SELF_DECLARATION", "ZA01", 2.5);
        inTransaction(() -> {
            // The template is persisted only when the count is zero, so a second run against the
            // same database does not add a duplicate code.
            if (em().createQuery("select count(t) from OneShotChargeTemplate t where t.code = 'OS_CH_SELF_DECLARATION'", Long.class).getSingleResult() == 0) {
                OneShotChargeTemplate template = new OneShotChargeTemplate();
                template.setCode("OS_CH_SELF_DECLARATION");
                em().persist(template);
            }
            // the platform's notification on the new subscription records its initial quantity
            return scriptInstanceService.execute("org.cyberix.service.script.ScriptNotifInitialQuantitySubscriptionIngenico",
                    new java.util.HashMap<>(Map.of("CONTEXT_ENTITY", em().find(Subscription.class, subscription.getId()))));
        });
        String first = unique("SN");
        String second = unique("SN");
        // Two serials on one sale: the job is expected to add both to the quantity, taking it from
        // 3 to 5.
        http("POST", "/terminalReport/self", report(account.getCode(), "03/2024", subscription.getCode(), first, second));

        runJob("SelfDeclarationJob", Map.of());

        assertEquals("DONE", slmFile(account.getCode()).get("STATUS"));
        // The event date 2024-03-15 comes from the gidate 15/03/2024 that report() always writes,
        // not from the month field.
        assertEquals(2, sql("select id from ing_terminal where serial_number in (?, ?) and type = 'PR_SELF_DECLARATION' and event_date = '2024-03-15'", first, second).size());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 5
        // and 5.00 would differ.
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) sql("select quantity from billing_service_instance where subscription_id = ?", subscription.getId()).get(0).get("quantity")));
        Date nextInvoiceDate = inTransaction(() -> em().find(BillingAccount.class, account.getBillingAccount().getId()).getNextInvoiceDate());
        // Worked example: with the next invoice date 75 days ahead, set by account(), if
        // getMonthBetween yields 2 the expected amount is 3 × 2.5 × 2 = 15.
        double expected = 3 * 2.5 * DateUtils.getMonthBetween(LocalDateTime.now(), DateUtils.toLocalDateTime(nextInvoiceDate));
        List<Map<String, Object>> charges = sql("select amount_with_tax from billing_wallet_operation where subscription_id = ? and code = 'OS_CH_SELF_DECLARATION'", subscription.getId());
        assertEquals(1, charges.size());
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) charges.get(0).get("amount_with_tax")));
    }
}
