/*
 * Tests revenue recognition both through RecognizeRevenueJob and by calling
 * AsyncRecognizeRevenueJobBean directly for a single invoice. Each test makes an account with a
 * fresh bill-to value, subscriptions of 4 terminals on an offer, and sent invoices from
 * InvoiceTestBase. It then checks the rows of ing_recognize_revenue for that bill-to and the
 * subscription's CF_SUB_REMAINING_OPENING_OF_THE_PERIOD. The unique bill-to keeps each test's
 * revenue rows apart from those of other tests.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.job.recognizerevenue.async.AsyncRecognizeRevenueJobBean;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.junit.jupiter.api.Test;

class RevenueRecognitionTest extends InvoiceTestBase {

    @Inject
    AsyncRecognizeRevenueJobBean asyncRecognizeRevenueJobBean;

    /** An account whose billing account has a billTo, with a subscription of 4 terminals at 10 (ZA01). */
    UserAccount billTo(String billTo) throws Exception {
        // Only sets CF_BA_BILL_TO on the new account's billing account; the subscription is made
        // separately by terminals().
        UserAccount account = account();
        inTransaction(() -> {
            em().find(BillingAccount.class, account.getBillingAccount().getId()).setCfValue("CF_BA_BILL_TO", billTo);
            return null;
        });
        return account;
    }

    Subscription terminals(UserAccount account, String offerCode) throws Exception {
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 4);
        // Passes ZA01 with 10 for the PR_SLM_SERVER product of the subscription.
        attribute(subscription, "PR_SLM_SERVER", "ZA01", 10);
        inTransaction(() -> {
            // Uses the same find-or-create of the offer by code, so "002" reuses one offer across
            // calls.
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

    List<Map<String, Object>> revenues(String billTo) throws Exception {
        // to_char renders the period with milliseconds so the rows compare as strings, and
        // ordering by period puts March before April.
        return sql("select to_char(period, 'YYYY-MM-DD HH24:MI:SS.MS') as period, opening, new_order, decommissioned, billed, closing"
                + " from ing_recognize_revenue where bill_to = ? order by period", billTo);
    }

    @Test
    void recognizeRevenueJobRecordsEachPeriodOfTheSentInvoices() throws Exception {
        String billTo = unique("BT");
        UserAccount account = billTo(billTo);
        Subscription subscription = terminals(account, unique("OF"));
        inTransaction(() -> {
            Terminal terminal = new Terminal();
            terminal.setSerialNumber(unique("SN"));
            terminal.setBillingAccount(em().find(BillingAccount.class, account.getBillingAccount().getId()));
            terminal.setSubscription(em().find(Subscription.class, subscription.getId()));
            // A terminal decommissioned on 10 March, inside the March invoice's period.
            terminal.setDecommissioningDate(date("2024-03-10"));
            em().persist(terminal);
            return null;
        });
        Invoice march = invoice(account, null, "SENT", 40, 4, date("2024-03-01"), date("2024-03-31"), subscription);
        Invoice april = invoice(account, null, "SENT", 30, 3, date("2024-04-01"), date("2024-04-30"), subscription);
        // Without BIZTALK_SEND_STATUS this invoice should be skipped. The undated one below has
        // null from and to dates and is the single expected error.
        Invoice notSent = invoice(account, null, null, 30, 3, date("2024-05-01"), date("2024-05-31"), subscription);
        Invoice undated = invoice(account, null, "SENT", 20, 2, null, null, subscription);

        JobExecutionResultImpl result = runJob("RecognizeRevenueJob", Map.of());

        assertEquals(1, result.getNbItemsProcessedWithError());
        assertTrue(result.getReport().contains("invoiceId " + undated.getId() + " in error"));
        // March: the decommissioned terminal (10) and the billed 4 x 10; April opens on March's closing
        assertEquals(List.of(
                Map.of("period", "2024-03-31 23:59:59.999", "opening", 0.0, "new_order", 0.0, "decommissioned", 10.0, "billed", 40.0, "closing", -50.0),
                Map.of("period", "2024-04-30 23:59:59.999", "opening", -50.0, "new_order", 0.0, "decommissioned", 0.0, "billed", 30.0, "closing", -80.0)),
                revenues(billTo));
        // In the rows checked above, each closing is opening + new_order − decommissioned −
        // billed: March 0 − 10 − 40 = −50, then April −50 − 30 = −80.
        assertEquals("2024-04", sql("select cf_values->'CF_INV_RECOGNIZE_REVENUE_PERIOD'->0->>'string' as p from billing_invoice where id = ?", april.getId()).get(0).get("p"));
        // The unsent invoice is expected to get no recognition period at all.
        assertEquals(null, sql("select cf_values->'CF_INV_RECOGNIZE_REVENUE_PERIOD' as p from billing_invoice where id = ?", notSent.getId()).get(0).get("p"));
        assertTrue(result.getReport().contains("invoiceId " + march.getId() + " processed"));
    }

    @Test
    void recognizeRevenueJobStartsASubscriptionOfAMappedOfferFromItsNewOrder() throws Exception {
        String billTo = unique("BT");
        UserAccount account = billTo(billTo);
        Subscription subscription = terminals(account, "002");
        // With offer "002", the remaining amount is expected to start from the new order: 4 × 10 ×
        // 36 = 1440, then 1440 − 40 = 1400.
        invoice(account, null, "SENT", 40, 4, date("2024-03-01"), date("2024-03-31"), subscription);

        runJob("RecognizeRevenueJob", Map.of());

        // the new order, 4 terminals x 10 (ZA01) x 36 months, less the billed 4 x 10
        assertEquals(1400.0, inTransaction(() -> em().find(Subscription.class, subscription.getId()).getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")));
    }

    @Test
    void recognizeRevenueJobTakesEachSubscriptionsOwnAmountsFromItsRemainingAmount() throws Exception {
        UserAccount account = billTo(unique("BT"));
        Subscription first = terminals(account, unique("OF"));
        Subscription second = terminals(account, unique("OF"));
        inTransaction(() -> {
            // Both subscriptions start from 1000 and share one invoice with a line each, so each
            // should lose only its own 40: 1000 − 40 = 960.
            em().find(Subscription.class, first.getId()).setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", 1000.0);
            em().find(Subscription.class, second.getId()).setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", 1000.0);
            return null;
        });
        invoice(account, null, "SENT", 40, 4, date("2024-03-01"), date("2024-03-31"), first, second);

        runJob("RecognizeRevenueJob", Map.of());

        // each subscription less its own billed 4 x 10 only
        assertEquals(960.0, inTransaction(() -> em().find(Subscription.class, first.getId()).getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")));
        assertEquals(960.0, inTransaction(() -> em().find(Subscription.class, second.getId()).getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")));
    }

    @Test
    void unitRecognitionResumesASubscriptionRecognizedBeforeFromItsRemainingAmount() throws Exception {
        String billTo = unique("BT");
        UserAccount account = billTo(billTo);
        Subscription subscription = terminals(account, unique("OF"));
        inTransaction(() -> {
            Subscription managed = em().find(Subscription.class, subscription.getId());
            // The first recognizing date lies before the invoice's period, so recognition resumes
            // from the stored 1000; the billed 40 brings it to 960.
            managed.setCfValue("CF_SUB_FIRST_RECOGNIZING_DATE", date("2024-02-29"));
            managed.setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", 1000.0);
            return null;
        });
        Invoice invoice = invoice(account, null, "SENT", 40, 4, date("2024-03-01"), date("2024-03-31"), subscription);

        // The bean is called for one invoice and bill-to with the flag true here and false in the
        // next test, and get() is called on its result before the checks.
        asyncRecognizeRevenueJobBean.processRecognizeRevenue(List.of(invoice.getId()), new JobExecutionResultImpl(), billTo, true).get();

        assertEquals(960.0, inTransaction(() -> em().find(Subscription.class, subscription.getId()).getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")));
    }

    @Test
    void unitRecognitionAddsTheRemainingAmountAsNewOrderUnlessTheBillToHasAnEvent() throws Exception {
        String billTo = unique("BT");
        UserAccount account = billTo(billTo);
        Subscription subscription = terminals(account, unique("OF"));
        inTransaction(() -> {
            // No first recognizing date is set here, unlike the previous test.
            em().find(Subscription.class, subscription.getId()).setCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD", 1000.0);
            return null;
        });
        Invoice invoice = invoice(account, null, "SENT", 40, 4, date("2024-03-01"), date("2024-03-31"), subscription);

        // The remaining 1000 is expected as new_order, so the closing is 0 + 1000 − 40 = 960, and
        // the same 960 is written back as the remaining amount.
        asyncRecognizeRevenueJobBean.processRecognizeRevenue(List.of(invoice.getId()), new JobExecutionResultImpl(), billTo, false).get();

        assertEquals(List.of(Map.of("period", "2024-03-31 23:59:59.999", "opening", 0.0, "new_order", 1000.0, "decommissioned", 0.0, "billed", 40.0, "closing", 960.0)),
                revenues(billTo));
        assertEquals(960.0, inTransaction(() -> em().find(Subscription.class, subscription.getId()).getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")));
    }
}
