/*
 * Runs the invoice update and invoice line update scripts through ScriptInstanceService on
 * FactuData hierarchies. Each test splits setup, the script run and the checks into separate
 * inTransaction calls and passes only ids between them. Entities are reloaded before the checks,
 * so the assertions see what was stored. The first two tests run the invoice script with and
 * without an exploitation rate. The third runs the line script twice on each line and expects its
 * results not to compound.
 */
package eec.epi.scripts.factu;

import static eec.epi.scripts.factu.FactuData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.article.ArticleMappingLine;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.TaxInvoiceAgregate;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** Post-processing of invoices with energy lines: the invoice update script and the invoice line update script. */
class InvoicePostProcessingTest extends ContainerTest {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private InvoiceService invoiceService;

    @Test
    void invoiceUpdateAddsTheTaxeCommunaleAndRecomputesTheTotals() throws Exception {
        Long id = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            // The due date is expected to become this collection date.
            d.billingRun.setCollectionDate(date(2025, 3, 15));
            // The subscription's exploitation code leads to the Exploitation row with rate 0.02.
            // The expected taxe communale is 2% of 9000, which is 180.
            d.subscription.setCfValue("cf_code_exploitation", "EXP-" + d.suffix);
            Exploitation exploitation = new Exploitation();
            exploitation.setCodeExploitation("EXP-" + d.suffix);
            exploitation.setTaux(new BigDecimal("0.02"));
            d.em.persist(exploitation);
            // The AR_BT_TAX_COM article exists before the script runs, but no line of it does yet.
            d.article("AR_BT_TAX_COM");
            Invoice invoice = d.invoice(date(2025, 2, 28), "9000");
            // 300 × 30 gives 9000, the amount the invoice states.
            InvoiceLine energy = d.line(invoice, "AR_BT_BASE_EA", "300", "30", date(2025, 1, 1), date(2025, 1, 31));
            // 11% tax on the energy line: 990 on 9000, for 9990 with tax.
            energy.setTax(tax(d, "TAX_11", "11"));
            energy.setTaxRate(new BigDecimal("11"));
            energy.setAmountTax(new BigDecimal("990"));
            energy.setAmountWithTax(new BigDecimal("9990"));
            return invoice.getId();
        });

        inTransaction(() -> {
            Map<String, Object> context = new HashMap<>();
            // The invoice script takes its invoice under the "entityOrEvent" key.
            context.put("entityOrEvent", invoiceService.findById(id));
            return scriptInstanceService.execute("eec.epi.scripts.factu.InvoiceUpdateScript", context);
        });

        inTransaction(() -> {
            Invoice invoice = invoiceService.findById(id);
            assertEquals("CALCULATED_INVOICE", invoice.getComment());
            assertEquals(date(2025, 3, 15), invoice.getDueDate());
            InvoiceLine energy = line(invoice, "AR_BT_BASE_EA");
            // The validity end is expected to move from 2025-01-31 to 2025-02-01.
            assertEquals(date(2025, 2, 1), energy.getValidity().getTo());
            InvoiceLine taxeCommunale = line(invoice, "AR_BT_TAX_COM");
            assertEquals(0, new BigDecimal("9000").compareTo(taxeCommunale.getQuantity()));
            assertEquals(0, new BigDecimal("180").compareTo(taxeCommunale.getAmountWithoutTax()));
            // 9000 of energy plus 180 of taxe communale gives 9180.
            assertEquals(0, new BigDecimal("9180").compareTo(invoice.getAmountWithoutTax()));
            // the taxe communale bears the tax of the line it was made from: 11 % of 9000 + 180, in whole francs
            assertTrue(invoice.getInvoiceAgregates().stream().anyMatch(a -> a instanceof TaxInvoiceAgregate
                    && new BigDecimal("1010").compareTo(a.getAmountTax()) == 0));
            // 9180 without tax plus the 1010 of tax gives 10190.
            assertEquals(0, new BigDecimal("10190").compareTo(invoice.getAmountWithTax()));
            return null;
        });
    }

    @Test
    void invoiceUpdateAddsNoTaxeCommunaleWithoutTheExploitationRate() throws Exception {
        Long id = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            // The subscription carries an exploitation code, but no Exploitation row has it, so
            // there is no rate.
            d.subscription.setCfValue("cf_code_exploitation", "EXP-" + d.suffix);
            d.article("AR_BT_TAX_COM");
            Invoice invoice = d.invoice(date(2025, 2, 28), "9000");
            d.line(invoice, "AR_BT_BASE_EA", "300", "30", date(2025, 1, 1), date(2025, 1, 31));
            return invoice.getId();
        });

        inTransaction(() -> {
            Map<String, Object> context = new HashMap<>();
            context.put("entityOrEvent", invoiceService.findById(id));
            return scriptInstanceService.execute("eec.epi.scripts.factu.InvoiceUpdateScript", context);
        });

        inTransaction(() -> {
            Invoice invoice = invoiceService.findById(id);
            assertTrue(invoice.getInvoiceLines().stream().noneMatch(l -> "AR_BT_TAX_COM".equals(l.getAccountingArticle().getCode())));
            // With no line added, the total is expected to stay 9000.
            assertEquals(0, new BigDecimal("9000").compareTo(invoice.getAmountWithoutTax()));
            return null;
        });
    }

    @Test
    void invoiceLineUpdateRoundsTheQuantityOnce() throws Exception {
        Long[] ids = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            Invoice invoice = d.invoice(date(2025, 2, 28), "300");
            // 29.9999 × 10 gives 299.999 before the script; afterwards the quantity is expected to
            // be 30 and the amount 300.
            InvoiceLine energy = d.line(invoice, "AR_BT_BASE_EA", "29.9999", "10", date(2025, 1, 1), date(2025, 1, 31));
            // Its article is mapped below to a RECURRING charge template, and its validity end of
            // 2025-03-01 is expected to become 2025-02-28.
            InvoiceLine primeFixe = d.line(invoice, "AR_BT_UD_PRIME_FIXE", "1", "0.5", date(2025, 2, 1), date(2025, 3, 1));
            ChargeTemplate recurring = new ChargeTemplate();
            recurring.setCode("CH_REC-" + d.suffix);
            recurring.setChargeMainType(ChargeTemplate.ChargeMainTypeEnum.RECURRING);
            d.em.persist(recurring);
            ArticleMappingLine mapping = new ArticleMappingLine();
            mapping.setAccountingArticle(primeFixe.getAccountingArticle());
            mapping.setChargeTemplate(recurring);
            d.em.persist(mapping);
            return new Long[] { energy.getId(), primeFixe.getId() };
        });

        // Two passes over both lines. The second pass must leave the quantity, amount and validity
        // as the first left them, and the invoiceLineUpdateJobExecuted flag is expected to be set.
        for (int run = 0; run < 2; run++) {
            for (Long id : ids) {
                inTransaction(() -> {
                    Map<String, Object> context = new HashMap<>();
                    // The line script takes its record under Script.CONTEXT_RECORD, not
                    // "entityOrEvent".
                    context.put(Script.CONTEXT_RECORD, invoiceService.getEntityManager().find(InvoiceLine.class, id));
                    return scriptInstanceService.execute("eec.epi.scripts.factu.InvoiceLineUpdateScript", context);
                });
            }
        }

        inTransaction(() -> {
            InvoiceLine energy = invoiceService.getEntityManager().find(InvoiceLine.class, ids[0]);
            assertEquals(0, new BigDecimal("30").compareTo(energy.getQuantity()));
            assertEquals(0, new BigDecimal("300").compareTo(energy.getAmountWithoutTax()));
            assertEquals(Boolean.TRUE, energy.getCfValue("invoiceLineUpdateJobExecuted"));
            InvoiceLine primeFixe = invoiceService.getEntityManager().find(InvoiceLine.class, ids[1]);
            assertEquals(date(2025, 2, 28), primeFixe.getValidity().getTo());
            return null;
        });
    }

    /**
     * Taxes are shared by code, so the percent is set only when the tax is new; an existing tax
     * keeps its stored rate.
     */
    private static Tax tax(FactuData d, String code, String percent) {
        Tax tax = d.byCode(Tax.class, code);
        if (tax.getId() == null) {
            tax.setPercent(new BigDecimal(percent));
            d.em.persist(tax);
        }
        return tax;
    }

    /**
     * The first line of that article; orElseThrow throws NoSuchElementException when there is
     * none, which fails the test.
     */
    private static InvoiceLine line(Invoice invoice, String article) {
        return invoice.getInvoiceLines().stream().filter(l -> article.equals(l.getAccountingArticle().getCode())).findFirst().orElseThrow();
    }
}
