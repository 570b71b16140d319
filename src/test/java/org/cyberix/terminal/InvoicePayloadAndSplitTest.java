/*
 * Exercises the invoice jobs and the splitting script of the terminal business on data built by
 * InvoiceTestBase. It covers the aggregation payload job, the job that keys invoice lines,
 * InvoiceSplittingScript called directly, and the invoicing job with that script set on a billing
 * cycle. Each test commits its data, runs a job or the script, then reads the results back: custom
 * fields through jsonb SQL, script results from the returned context map. Offers are found by code
 * or made once, so tests that share an offer code share the offer.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.script.ScriptInstanceService;
import org.junit.jupiter.api.Test;

class InvoicePayloadAndSplitTest extends InvoiceTestBase {

    @Inject
    ScriptInstanceService scriptInstanceService;

    JsonNode payload(Invoice invoice) throws Exception {
        // Reads the BIZTALK_DTO_PAYLOAD custom field, which holds a JSON string, and returns its
        // "order" node. A missing field gives null, which lets a test assert that no payload was
        // stored.
        String json = (String) sql("select cf_values->'BIZTALK_DTO_PAYLOAD'->0->>'string' as p from billing_invoice where id = ?", invoice.getId()).get(0).get("p");
        return json == null ? null : new ObjectMapper().readTree(json).get("order");
    }

    @Test
    void aggregationPayloadJobStoresEachSellersPayload() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 4);
        Seller aggregated = seller(unique("SEL"));
        inTransaction(() -> {
            // Only this seller maps PR_SLM_SERVER to MAT_SLM, and only its code is passed in
            // CF_SELLER_LIST, so it alone is expected to get the aggregated payload.
            em().find(Seller.class, aggregated.getId()).setCfValue("CF_SELLER_MATERIALS", Map.of("PR_SLM_SERVER", "MAT_SLM"));
            return null;
        });
        // Two lines on the same subscription, so the aggregated item should hold one material with
        // both lines counted. Giving a seller makes invoice() put the invoice in a run marked
        // TO_SEND.
        Invoice twoLines = invoice(account, aggregated, null, 40, 4, date("2024-03-02"), date("2024-03-31"), subscription, subscription);
        Invoice plain = invoice(account, seller(unique("SEL")), null, 40, 4, date("2024-03-02"), date("2024-03-31"), subscription);
        // The one-argument subscription(account) is used for the line that is expected to have no
        // service.
        Invoice withoutService = invoice(account, aggregated, null, 40, 4, date("2024-03-02"), date("2024-03-31"), subscription(account));

        JobExecutionResultImpl result = runJob("AggregationPayloadJob", Map.of("CF_SELLER_LIST", aggregated.getCode()));

        // the listed seller: one item per material, its lines added up, its subscriptions once, over the
        // period starting on day 25
        JsonNode order = payload(twoLines);
        assertEquals(1, order.get("orderItems").get("orderItem").size());
        JsonNode item = order.get("orderItems").get("orderItem").get(0);
        assertEquals("MAT_SLM", item.get("material").asText());
        // The text starts with the terminal count and the subscription code once, although two
        // lines point at that subscription.
        assertTrue(item.get("texts").get(0).get("text").get("content").asText().startsWith("Terminals number : 4, Sales Doc : " + subscription.getCode() + ","));
        // 96 is twice 48, the amountWithTax that line() sets for an amount of 40 (40 × 1.2).
        // BigDecimal.compareTo ignores scale, so "96.00" also passes.
        assertEquals(0, new BigDecimal("96").compareTo(new BigDecimal(item.get("conditions").get(0).get("condition").get("amount").asText())));
        assertTrue(order.get("billingPeriodStartDate").asText().startsWith("2024-02-25T00:00:00"));
        assertTrue(order.get("billingPeriodEndDate").asText().startsWith("2024-03-24T00:00:00"));
        // any other seller: one item per line, the period of its rated transaction
        JsonNode plainOrder = payload(plain);
        // SWAND_PAYOS is the material expected for a seller that has no CF_SELLER_MATERIALS
        // mapping.
        assertEquals("SWAND_PAYOS", plainOrder.get("orderItems").get("orderItem").get(0).get("material").asText());
        assertTrue(plainOrder.get("billingPeriodStartDate").asText().startsWith("2024-03-02T00:00:00"));
        // a line whose subscription has no service: no payload, one error
        assertEquals(null, payload(withoutService));
        // Of the three invoices, only the one without a service is expected to count as an error.
        assertEquals(1, result.getNbItemsProcessedWithError());
    }

    /** A subscription of the account on the offer of the code (made once). */
    Subscription onOffer(UserAccount account, String offerCode) throws Exception {
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 1);
        inTransaction(() -> {
            // Reuses an OfferTemplate with the code if one exists, else persists a new one, so
            // calling this twice with "002" does not make two offers with the same code.
            OfferTemplate offer = em().createQuery("select o from OfferTemplate o where o.code = :code", OfferTemplate.class).setParameter("code", offerCode)
                    .getResultStream().findFirst().orElseGet(() -> {
                        OfferTemplate created = new OfferTemplate();
                        created.setCode(offerCode);
                        em().persist(created);
                        return created;
                    });
            em().find(Subscription.class, subscription.getId()).setOffer(offer);
            return null;
        });
        return subscription;
    }

    @Test
    void invoiceLineSplitMapJobKeysTheLinesNotInvoicedYet() throws Exception {
        UserAccount account = account();
        // One subscription is on offer "002" and one on a fresh offer code; the job is expected to
        // key the first TAAS and the second SOFTWARE.
        Subscription taas = onOffer(account, "002");
        Subscription software = onOffer(account, unique("OF"));
        // Both lines are persisted without an invoice, so both are lines not invoiced yet. List.of
        // keeps their order, matching the order of the expected keys.
        List<Long> lines = inTransaction(() -> List.of(line(account, em().find(Subscription.class, taas.getId()), 10, date("2024-03-01"), date("2024-03-31")).getId(),
                line(account, em().find(Subscription.class, software.getId()), 10, date("2024-03-01"), date("2024-03-31")).getId()));

        JobExecutionResultImpl result = runJob("InvoiceLineSplitMapJob", Map.of());

        assertEquals(0, result.getNbItemsProcessedWithError());
        // The lambda cannot throw the checked exception of sql(), so the exception is wrapped in
        // an IllegalStateException.
        assertEquals(List.of("TAAS", "SOFTWARE"), lines.stream().map(id -> {
            try {
                return sql("select cf_values->'CF_INVOICE_LINE_SPLIT_MAP_KEY'->0->>'string' as k from billing_invoice_line where id = ?", id).get(0).get("k");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void invoiceSplittingScriptGroupsTheLinesByKeyWhenTheAccountSplits() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 1);
        // The group and its lines are built once and split twice in the same transaction; only the
        // billing account's CF_BA_INVOICE_SPLIT changes between the two runs.
        Map<String, List<Integer>> split = inTransaction(() -> {
            BillingAccount billingAccount = em().find(BillingAccount.class, account.getBillingAccount().getId());
            InvoiceLinesGroup group = new InvoiceLinesGroup();
            group.setBillingAccount(billingAccount);
            group.setOpenOrderNumber("PO-1");
            // The keys are TAAS twice and SOFTWARE once, so a split by key yields groups of 2
            // lines and 1 line.
            for (String key : List.of("TAAS", "SOFTWARE", "TAAS")) {
                InvoiceLine line = line(account, em().find(Subscription.class, subscription.getId()), 10, date("2024-03-01"), date("2024-03-31"));
                line.setCfValue("CF_INVOICE_LINE_SPLIT_MAP_KEY", key);
                group.getInvoiceLines().add(line);
            }
            Map<String, List<Integer>> sizes = new HashMap<>();
            // Concatenating a null Double gives "null", hence the "null:" prefix on the keys of
            // the first run.
            for (Double flag : new Double[] { null, 1.0 }) {
                billingAccount.setCfValue("CF_BA_INVOICE_SPLIT", flag);
                Map<String, Object> context = scriptInstanceService.execute("org.cyberix.service.script.InvoiceSplittingScript",
                        new HashMap<>(Map.of("invoiceLinesGroup", group, "CONTEXT_ENTITY", billingAccount)));
                for (InvoiceLinesGroup result : (List<InvoiceLinesGroup>) context.get("RESULT_VALUE")) {
                    // Each resulting group is expected to keep the open order number of the source
                    // group.
                    assertEquals("PO-1", result.getOpenOrderNumber());
                    sizes.computeIfAbsent(flag + ":" + result.getInvoiceKey(), k -> new ArrayList<>()).add(result.getInvoiceLines().size());
                }
            }
            return sizes;
        });

        // Without the flag, all three lines stay in one group keyed SOFTWARE; with it, they split
        // into TAAS (2 lines) and SOFTWARE (1 line).
        assertEquals(Map.of("null:SOFTWARE", List.of(3), "1.0:TAAS", List.of(2), "1.0:SOFTWARE", List.of(1)), split);
    }

    @Test
    void invoicingMakesOneInvoicePerGroupOfTheCyclesSplittingScript() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 1);
        // Builds a billing cycle whose splitting script is InvoiceSplittingScript, turns the split
        // flag on for the account and adds two lines with different keys. A run of that cycle is
        // left already at INVOICE_LINES_CREATED.
        Long runId = inTransaction(() -> {
            ScriptInstance script = new ScriptInstance();
            script.setCode("org.cyberix.service.script.InvoiceSplittingScript");
            em().persist(script);
            BillingCycle cycle = new BillingCycle();
            cycle.setCode(unique("BC"));
            cycle.setType(BillingEntityTypeEnum.BILLINGACCOUNT);
            cycle.setSplittingScript(script);
            em().persist(cycle);
            Subscription managed = em().find(Subscription.class, subscription.getId());
            managed.setBillingCycle(cycle);
            em().find(BillingAccount.class, account.getBillingAccount().getId()).setCfValue("CF_BA_INVOICE_SPLIT", 1.0);
            for (String key : List.of("TAAS", "SOFTWARE")) {
                line(account, managed, 10, date("2024-03-01"), date("2024-03-31")).setCfValue("CF_INVOICE_LINE_SPLIT_MAP_KEY", key);
            }
            BillingRun run = new BillingRun();
            run.setBillingCycle(cycle);
            run.setStatus(BillingRunStatusEnum.INVOICE_LINES_CREATED);
            run.setSkipValidationScript(true);
            em().persist(run);
            return run.getId();
        });

        runJob("InvoicingJob", Map.of());

        // Counts the lines of each invoice of the run; two rows of 1 mean two invoices, one per
        // key.
        assertEquals(List.of(1L, 1L), sql("select count(l.id) n from billing_invoice i join billing_invoice_line l on l.invoice_id = i.id"
                + " where i.billing_run_id = ? group by i.id", runId).stream().map(row -> row.get("n")).collect(Collectors.toList()));
    }
}
