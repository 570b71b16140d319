/*
 * Exercises two subscription-level jobs against rows prepared directly in the database. The first
 * test creates a self-declared terminal and a recurring-charge wallet operation for the same
 * period. It expects TerminalCounterActivationIncreaseJob to raise the terminal's activation
 * counter to 2 and to store the operation date as its last active period. The second expects
 * ResetServiceQuantityJob to zero the PR_SLM_SERVER quantity while PR_OTHER keeps 4.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.terminal.TerminalService;
import org.junit.jupiter.api.Test;

class SubscriptionJobsTest extends TerminalTestBase {

    @Inject
    TerminalService terminalService;

    @Test
    void activeTerminalsOfAdmissibleSelfSubscriptionsCountOneMoreActivation() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SELF_DECLARATION", 1);
        Timestamp periodStart = Timestamp.valueOf("2024-03-01 00:00:00");
        Timestamp operationDate = Timestamp.valueOf("2024-04-01 00:00:00");
        String serial = unique("SN");
        inTransaction(() -> {
            terminalService.create(em().find(BillingAccount.class, account.getBillingAccount().getId()), em().find(Subscription.class, subscription.getId()),
                    new TerminalDTO().setSerialNumber(serial).setLastConnection(periodStart), "03/2024", "PR_SELF_DECLARATION", null);
            return null;
        });
        // The wallet operation's period 03/2024 matches the terminal's month, and its operation
        // date is the value expected in last_active_period.
        walletOperation(subscription, "RC_CH_SELF_DECLARATION", "03/2024", periodStart, operationDate);

        runJob("TerminalCounterActivationIncreaseJob", Map.of());

        // The counter is given as 2L because map equality uses equals, and an Integer 2 would not
        // equal a Long.
        assertEquals(List.of(Map.of("counter_activation", 2L, "last_active_period", operationDate)),
                sql("select counter_activation, last_active_period from ing_terminal where serial_number = ?", serial));
    }

    @Test
    void slmServiceQuantitiesAreResetToZero() throws Exception {
        Subscription subscription = subscription(account(), "PR_SLM_SERVER", 7, "PR_OTHER", 4);

        runJob("ResetServiceQuantityJob", Map.of());

        // Ordering by code puts PR_OTHER first: index 0 keeps 4 and index 1, PR_SLM_SERVER, is
        // reset to zero.
        List<Map<String, Object>> services = sql("select code, quantity from billing_service_instance where subscription_id = ? order by code", subscription.getId());
        assertEquals(0, BigDecimal.valueOf(4).compareTo((BigDecimal) services.get(0).get("quantity")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) services.get(1).get("quantity")));
    }
}
