/*
 * Checks TerminalReportJobV2, which handles a report sale by sale. One file carries a valid sale
 * with two serials and a second sale that names an unknown subscription. The test expects the
 * valid terminals to be created anyway, the file to end REJECTED with the unknown-subscription
 * reason, and the job report to list OK/KO counts per subscription.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.junit.jupiter.api.Test;

class TerminalReportJobV2Test extends TerminalTestBase {

    @Test
    void saleBySaleTheGoodOnesAreCreatedAndTheFileRejectedWithTheCounts() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 2);
        String first = unique("SN");
        String second = unique("SN");
        String oneSale = report(account.getCode(), "04/2024", subscription.getCode(), first, second);
        // Drops the trailing "]}" that closes the sales array and the root, appends a second sale
        // object, then closes both again.
        String report = oneSale.substring(0, oneSale.length() - 2)
                + ",{\"salesDoc\":\"NO_SUCH_SUB\",\"terminals\":[{\"sn\":\"" + unique("SN") + "\",\"lastConnection\":\"2024-04-02\"}]}]}";
        assertEquals(200, http("POST", "/terminalReport/slm", report).statusCode());

        JobExecutionResultImpl result = runJob("TerminalReportJobV2", Map.of());

        Map<String, Object> file = slmFile(account.getCode());
        assertEquals("REJECTED", file.get("STATUS"));
        assertTrue(((String) file.get("ERROR_HISTORY")).contains("Subscription is unknown for code NO_SUCH_SUB"));
        assertTrue(result.getReport().contains("subscriptions: [NO_SUCH_SUB OK=0 KO=1, " + subscription.getCode() + " OK=2 KO=0]"), result.getReport());
        // event_date 2024-03-15 follows the fixed gidate even though the month is 04/2024;
        // serial_number_1 is expected to repeat the serial.
        assertEquals(List.of(Map.of("serial_number_1", first, "status", "ACTIVE", "type", "PR_SLM_SERVER")),
                sql("select serial_number_1, status, type from ing_terminal where serial_number = ? and event_date = '2024-03-15'", first));
        assertEquals(1, sql("select id from ing_terminal where serial_number = ?", second).size());
    }
}
