/*
 * Covers the SLM terminal report path. A report posted to /terminalReport/slm is stored as an
 * SLM_FILE row in RECEIVED status, and TerminalReportJob processes it later. The tests cover three
 * cases: a valid file whose terminal is created with one activation and a history row for the
 * month, leaving the file DONE; a file naming an unknown subscription, which ends REJECTED with
 * the reason and an execution count of 1; and a report whose serial number is blank, which the
 * endpoint refuses before anything is stored.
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

class TerminalReportJobTest extends TerminalTestBase {

    @Test
    void reportedTerminalsAreCreatedAndTheFileDone() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 2);
        String serial = unique("SN");
        String code = account.getCode();

        assertEquals(200, http("POST", "/terminalReport/slm", report(code, "03/2024", subscription.getCode(), serial)).statusCode());
        // Before the job runs the file is only received, so any terminal found afterwards was
        // created by the job.
        assertEquals("RECEIVED", slmFile(code).get("STATUS"));

        JobExecutionResultImpl result = runJob("TerminalReportJob", Map.of());

        assertEquals("DONE", slmFile(code).get("STATUS"));
        List<Map<String, Object>> terminals = sql("select t.type, t.counter_activation, t.decommissioning_date, h.month from ing_terminal t join ing_terminal_history h on h.terminal_id = t.id where t.serial_number = ?", serial);
        // Rows are cut down to three columns because Map.of rejects null values and
        // decommissioning_date is expected to be null; it is checked on its own below.
        assertEquals(List.of(Map.of("type", "PR_SLM_SERVER", "counter_activation", 1L, "month", "03/2024")), terminals.stream()
                .map(r -> Map.of("type", r.get("type"), "counter_activation", r.get("counter_activation"), "month", r.get("month"))).toList());
        assertEquals(null, terminals.get(0).get("decommissioning_date"));
        assertTrue(result.getNbItemsCorrectlyProcessed() >= 1);
    }

    @Test
    void aFileNamingAnUnknownSubscriptionIsRejectedWithTheReason() throws Exception {
        UserAccount account = account();
        String code = account.getCode();
        http("POST", "/terminalReport/slm", report(code, "03/2024", "NO_SUCH_SUB", unique("SN")));

        runJob("TerminalReportJob", Map.of());

        Map<String, Object> file = slmFile(code);
        assertEquals("REJECTED", file.get("STATUS"));
        assertEquals("Subscription is unknown for code NO_SUCH_SUB", file.get("ERROR_HISTORY"));
        // Jackson parses a small JSON integer as an Integer, so the literal 1 matches.
        assertEquals(1, file.get("EXECUTION_COUNT"));
    }

    @Test
    void aReportWithoutSerialNumberIsRefusedAndNothingIsRecorded() throws Exception {
        // No account is created for this random code; it only lets the last query prove that no
        // SLM_FILE row carries it.
        String code = unique("BA");

        // A single space as serial number is expected to count as missing.
        String answer = http("POST", "/terminalReport/slm", report(code, "03/2024", "SUB", " ")).body();

        assertTrue(answer.contains("\"status\":\"FAIL\"") && answer.contains("Error when creating terminal"), answer);
        assertEquals(List.of(), sql("select id from cust_table_record where field_values->>'billing_account_code' = ?", code));
    }
}
