/*
 * Drives terminal decommissioning through the HTTP endpoint and the services. Each test builds a
 * fresh account and subscription and creates terminals through TerminalService inside a
 * transaction. It then posts decommission requests and compares the status and messages of each
 * response, the stored decommissioning date and the kept history. The simulation flag is sent as a
 * string, and a simulated run is expected to leave no history behind.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyberix.api.HistoryDecoApi;
import org.cyberix.dto.history.HistoryItemResponseDTO;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.model.DSLTerminalHistory;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.decommissioning.DecommissioningService;
import org.cyberix.service.terminal.DSLHistoryService;
import org.cyberix.service.terminal.TerminalService;
import org.junit.jupiter.api.Test;

class DecommissioningTest extends TerminalTestBase {

    @Inject
    TerminalService terminalService;
    @Inject
    HistoryDecoApi historyDecoApi;
    @Inject
    DecommissioningService decommissioningService;
    @Inject
    DSLHistoryService dslHistoryService;

    /**
     * Creates a terminal whose first two serial numbers both equal a fresh unique serial and whose
     * third is that serial plus "-2", so later assertions can tell sn1 from sn2.
     */
    private String terminal(UserAccount account, Subscription subscription) throws Exception {
        String serial = unique("SN");
        inTransaction(() -> {
            // The billing account and the subscription are looked up again through em(), so the
            // service receives entities of the current transaction.
            terminalService.create(em().find(BillingAccount.class, account.getBillingAccount().getId()), em().find(Subscription.class, subscription.getId()),
                    new TerminalDTO().setSerialNumber(serial).setSerialNumber1(serial).setSerialNumber2(serial + "-2"), "03/2024", "PR_SELF_DECLARATION", null);
            return null;
        });
        return serial;
    }

    private List<Map<String, Object>> decommission(String billingAccountCode, String simulation, String... serials) throws Exception {
        // The request is serialized with Jackson and posted, and the response body is read as a
        // raw List of maps, one map per response entry, with no typed DTO.
        String body = new ObjectMapper().writeValueAsString(Map.of("billingAccountCode", billingAccountCode, "isSimulation", simulation, "terminalSerialNumberList", List.of(serials)));
        return new ObjectMapper().readValue(http("POST", "/decommissioning/terminals", body).body(), List.class);
    }

    private static List<String> statusAndMessages(List<Map<String, Object>> responses) {
        // Flattens each response entry to its status, a space, and its messages joined by "; ",
        // for example "FAIL a; b". A test can then compare a whole response as one list of
        // strings.
        return responses.stream().map(r -> r.get("status") + " " + ((List<Map<String, Object>>) r.get("messageList")).stream().map(m -> (String) m.get("message"))
                .collect(Collectors.joining("; "))).collect(Collectors.toList());
    }

    @Test
    void simulationChecksThenTheRealRunDecommissionsOnceAndKeepsTheHistory() throws Exception {
        UserAccount account = account();
        String ba = account.getCode();
        String serial = terminal(account, subscription(account, "PR_SELF_DECLARATION", 1));

        // The serial appears twice in the simulated request, but only one SUCCESS entry is
        // expected, so a duplicate serial should be answered once; the unknown serial gets its own
        // FAIL.
        assertEquals(List.of("SUCCESS The terminal " + serial + " can be decommissioned", "FAIL The terminal UNKNOWN_SN doesn't exist"),
                statusAndMessages(decommission(ba, "TRUE", serial, serial, "UNKNOWN_SN")));
        // A simulation is expected to write nothing to the account's decommissioning history.
        assertEquals(List.of(), historyDecoApi.list(ba));

        // The real run sends "false" in lower case while the simulation sent "TRUE", so the
        // endpoint is expected to accept both spellings of the flag.
        assertEquals(List.of("SUCCESS The terminal " + serial + " has been decommissioned"), statusAndMessages(decommission(ba, "false", serial)));
        assertNotNull(sql("select decommissioning_date from ing_terminal where serial_number = ?", serial).get(0).get("decommissioning_date"));
        // Repeating the real run is expected to fail, and that failure is also kept in the history
        // checked below, after the success.
        assertEquals(List.of("FAIL The terminal " + serial + " is already decommissioned"), statusAndMessages(decommission(ba, "false", serial)));

        List<HistoryItemResponseDTO> history = historyDecoApi.list(ba);
        assertEquals(List.of("SUCCESS The terminal " + serial + " has been decommissioned", "FAIL The terminal " + serial + " is already decommissioned"),
                history.stream().map(h -> h.getStatus() + " " + h.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void aTerminalOfAnotherAccountOrNotSelfDeclaredIsRefused() throws Exception {
        UserAccount owner = account();
        String serial = terminal(owner, subscription(owner, "PR_SLM_SERVER", 1));

        // The request names a second, fresh account, while the terminal belongs to the owner and
        // sits on a PR_SLM_SERVER subscription.
        List<Map<String, Object>> responses = decommission(account().getCode(), "false", serial);

        assertEquals(1, statusAndMessages(responses).size());
        assertEquals("FAIL", responses.get(0).get("status"));
        // A single FAIL entry carrying two messages is expected.
        assertEquals(2, ((List<?>) responses.get(0).get("messageList")).size());
        // The null date shows that a refused request leaves the terminal's decommissioning date
        // unset.
        assertEquals(null, sql("select decommissioning_date from ing_terminal where serial_number = ?", serial).get(0).get("decommissioning_date"));
    }

    @Test
    void decommissionedAndLostEventsAreKeptInTheTerminalsHistory() throws Exception {
        UserAccount account = account();
        String serial = terminal(account, subscription(account, "PR_SELF_DECLARATION", 1));
        Timestamp endDate = Timestamp.valueOf("2024-05-31 00:00:00");

        // Calls the services directly in one transaction: the terminal is decommissioned, then
        // declared lost with a replacement serial, both with the same end date.
        inTransaction(() -> {
            Terminal terminal = terminalService.findTerminalBySerialNumber(serial);
            decommissioningService.decommissionTerminal(terminal, endDate);
            decommissioningService.lostTerminal(terminalService.findTerminalBySerialNumber(serial), endDate, "REPLACED-SN");
            return null;
        });

        List<String> events = inTransaction(() -> dslHistoryService.list().stream().filter(h -> serial.equals(h.getTerminal().getSerialNumber()))
                .map(h -> h.getType() + " " + h.getSn1() + " " + h.getSn2()).collect(Collectors.toList()));
        // The LOST event's sn1 is the replacement serial, while sn2 keeps the original "-2"
        // serial. The terminal's own row is expected to end in the LOST status, with the end date
        // as its event date.
        assertEquals(List.of("DECO " + serial + " " + serial + "-2", "LOST REPLACED-SN " + serial + "-2"), events);
        assertEquals(List.of(Map.of("status", "LOST", "event_date", endDate)), sql("select status, event_date from ing_terminal where serial_number = ?", serial));
    }
}
