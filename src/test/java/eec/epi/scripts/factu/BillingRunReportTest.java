/*
 * Runs the billing run invoices report script for one run and checks the semicolon-separated file
 * it writes. Setup, the script run and the file check happen one after another, each in its own
 * step. Only the run id and the context map carry state between them. The row is checked by header
 * name, so the test does not depend on column order.
 */
package eec.epi.scripts.factu;

import static eec.epi.scripts.factu.FactuData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSV report of a billing run's invoices. */
class BillingRunReportTest extends ContainerTest {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private InvoiceService invoiceService;

    @Test
    void reportHasOneRowPerInvoiceWithThePreviousAmounts(@TempDir Path dir) throws Exception {
        // Setup runs in its own inTransaction call, separate from the script's, and only the run
        // id leaves it.
        Long runId = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            d.invoice(date(2024, 2, 29), "800");
            d.invoice(date(2024, 12, 31), "900");
            d.invoice(date(2025, 1, 31), "1000");
            // Only invoices made after this call belong to the reported run. The three earlier
            // invoices stay in the first run and give the expected M-1 (1000), M-2 (900) and N-1
            // (800) amounts.
            d.nextRun().setLastTransactionDate(date(2025, 2, 28));
            Invoice invoice = d.invoice(date(2025, 2, 28), "1100");
            // 100 × 11 gives 1100, the invoice's own total.
            d.line(invoice, "AR_BT_BASE_EA", "100", "11", date(2025, 1, 31), date(2025, 2, 27));
            // This service instance dated 2024-06-01 is what the expected "Oui" and "2024-06-01"
            // columns correspond to.
            ServiceInstance rachat = new ServiceInstance();
            rachat.setCode("PROD_RACHAT_EA1");
            rachat.setSubscription(d.subscription);
            rachat.setSubscriptionDate(date(2024, 6, 1));
            d.em.persist(rachat);
            InvoiceLine rachatLine = d.line(invoice, "AR_BT_RACHAT_ENER", "0", "0", date(2025, 1, 31), date(2025, 2, 27));
            rachatLine.setLabel("Rachat Energie");
            rachatLine.setServiceInstance(rachat);
            return d.billingRun.getId();
        });
        // Map.of alone is immutable, and the script writes results such as LINE_COUNT back into
        // this context, so it is wrapped in a HashMap.
        Map<String, Object> context = new HashMap<>(Map.of("billingRunId", runId, "DIR", dir.toString(), "FILENAME", "run.csv"));

        inTransaction(() -> scriptInstanceService.execute("eec.epi.scripts.factu.BillingRunInvoicesReportScript", context));

        assertEquals(1, context.get("LINE_COUNT"));
        List<String> lines = Files.readAllLines(dir.resolve("run.csv"));
        // The limit of -1 keeps trailing empty fields, so indexes found in the header line up with
        // the data row.
        List<String> headers = Arrays.asList(lines.get(0).split(";", -1));
        String[] row = lines.get(1).split(";", -1);
        assertEquals("2025", row[headers.indexOf("Annee_courante")]);
        // compareTo ignores BigDecimal scale, so "1100" and "1100.00" both match.
        assertEquals(0, new BigDecimal("1100").compareTo(new BigDecimal(row[headers.indexOf("Montant M")])));
        assertEquals(0, new BigDecimal("1000").compareTo(new BigDecimal(row[headers.indexOf("Montant M-1")])));
        assertEquals(0, new BigDecimal("900").compareTo(new BigDecimal(row[headers.indexOf("Montant M-2")])));
        assertEquals(0, new BigDecimal("800").compareTo(new BigDecimal(row[headers.indexOf("Montant N-1")])));
        assertEquals("9.00% | 100.000000000000", row[headers.indexOf("différences et variations (%) entre M et M-1")]);
        assertEquals("BT", row[headers.indexOf("Domaine_de_tension")]);
        assertEquals("Oui", row[headers.indexOf("Service_rachat_energie_active")]);
        assertEquals("2024-06-01", row[headers.indexOf("Date_activation_service_rachat_energie")]);
    }
}
