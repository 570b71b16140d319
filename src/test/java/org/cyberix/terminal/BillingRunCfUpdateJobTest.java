/*
 * Checks that BillingRunCfUpdateJob moves a validated billing run's SEND_STATUS custom field from
 * TO_SEND to SENT once its only invoice carries BIZTALK_SEND_STATUS SENT. The run and invoice are
 * committed in one transaction before the job runs, and the result is read back with plain SQL.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.junit.jupiter.api.Test;

class BillingRunCfUpdateJobTest extends TerminalTestBase {

    @Test
    void runsWhoseInvoicesAreSentAreMarkedSent() throws Exception {
        Long runId = inTransaction(() -> {
            BillingRun run = new BillingRun();
            run.setStatus(BillingRunStatusEnum.VALIDATED);
            run.setCfValue("SEND_STATUS", "TO_SEND");
            em().persist(run);
            Invoice invoice = new Invoice();
            invoice.setInvoiceNumber(unique("INV"));
            invoice.setStatus(InvoiceStatusEnum.VALIDATED);
            invoice.setBillingRun(run);
            invoice.setAmountWithoutTax(BigDecimal.TEN);
            invoice.setCfValue("BIZTALK_SEND_STATUS", "SENT");
            em().persist(invoice);
            return run.getId();
        });

        runJob("BillingRunCfUpdateJob", Map.of());

        // The jsonb path takes the first stored entry under SEND_STATUS and returns its string
        // member as text, so a missing field gives null and the assertion fails.
        assertEquals("SENT", sql("select cf_values->'SEND_STATUS'->0->>'string' as s from billing_billing_run where id = ?", runId).get(0).get("s"));
    }
}
