/*
 * Gives invoice tests helpers that persist sellers, invoices with one line and one rated
 * transaction per subscription, and bare invoice lines. Sellers and invoices are committed in
 * their own transactions from TerminalTestBase. line() relies on a transaction its caller has
 * already opened, and invoice() calls it inside its own. date() turns ISO dates into Date values
 * at local midnight.
 */
package org.cyberix.terminal;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;

/**
 * Invoices of the terminal business: a validated invoice, its lines of given subscriptions, each
 * with one rated transaction of the first service instance priced by ZA01.
 */
abstract class InvoiceTestBase extends TerminalTestBase {

    Seller seller(String code) throws Exception {
        // Persists the seller in its own transaction and returns it; invoice() reloads it with
        // em().find before linking it.
        return inTransaction(() -> {
            Seller seller = new Seller();
            seller.setCode(code);
            em().persist(seller);
            return seller;
        });
    }

    /**
     * An invoice with one line per subscription, of the given amount and quantity, over [from, to];
     * with a seller, in a validated run to send.
     */
    Invoice invoice(UserAccount account, Seller seller, String sendStatus, double amount, double quantity, Date from, Date to, Subscription... subscriptions)
            throws Exception {
        return inTransaction(() -> {
            Invoice invoice = new Invoice();
            invoice.setInvoiceNumber(unique("INV"));
            invoice.setStatus(InvoiceStatusEnum.VALIDATED);
            // Only an invoice with a seller gets a billing run, validated and marked TO_SEND; with
            // a null seller the invoice has no run at all.
            if (seller != null) {
                BillingRun run = new BillingRun();
                run.setStatus(BillingRunStatusEnum.VALIDATED);
                run.setCfValue("SEND_STATUS", "TO_SEND");
                em().persist(run);
                invoice.setBillingRun(run);
            }
            invoice.setBillingAccount(account.getBillingAccount());
            invoice.setSeller(seller == null ? null : em().find(Seller.class, seller.getId()));
            invoice.setInvoiceDate(to);
            // The invoice total is the amount times the number of subscriptions, for example 40
            // with two subscriptions gives 80, the sum of its lines' amounts.
            invoice.setAmountWithoutTax(BigDecimal.valueOf(amount * subscriptions.length));
            // A null sendStatus leaves BIZTALK_SEND_STATUS unset, which the tests use for invoices
            // that were not sent.
            if (sendStatus != null) {
                invoice.setCfValue("BIZTALK_SEND_STATUS", sendStatus);
            }
            em().persist(invoice);
            for (Subscription subscription : subscriptions) {
                // Each subscription is reloaded so the line and the rated transaction refer to
                // entities of this transaction.
                Subscription managed = em().find(Subscription.class, subscription.getId());
                InvoiceLine line = line(account, managed, amount, from, to);
                // line() has already persisted the line; as a managed entity, its new invoice link
                // is still written when the transaction commits.
                line.setInvoice(invoice);
                RatedTransaction ratedTransaction = new RatedTransaction();
                ratedTransaction.setCode(unique("RT"));
                ratedTransaction.setInvoiceLine(line);
                ratedTransaction.setInvoice(invoice);
                ratedTransaction.setSubscription(managed);
                // Takes the first service instance when the subscription has one, and none
                // otherwise.
                ratedTransaction.setServiceInstance(managed.getServiceInstances().isEmpty() ? null : managed.getServiceInstances().get(0));
                ratedTransaction.setAmountWithoutTax(BigDecimal.valueOf(amount));
                ratedTransaction.setQuantity(BigDecimal.valueOf(quantity));
                ratedTransaction.setParameter1("ZA01");
                ratedTransaction.setStartDate(from);
                ratedTransaction.setEndDate(to);
                em().persist(ratedTransaction);
            }
            return invoice;
        });
    }

    /** An invoice line of the subscription, not invoiced yet (persist within a transaction). */
    InvoiceLine line(UserAccount account, Subscription subscription, double amount, Date from, Date to) {
        InvoiceLine line = new InvoiceLine();
        // The billing account is looked up by its runtime class and id, so the line refers to the
        // instance managed in the caller's transaction.
        line.setBillingAccount(em().find(account.getBillingAccount().getClass(), account.getBillingAccount().getId()));
        line.setSubscription(subscription);
        line.setAmountWithoutTax(BigDecimal.valueOf(amount));
        // The with-tax amount is 1.2 times the amount, for example 10 gives 12.0 and 40 gives
        // 48.0.
        line.setAmountWithTax(BigDecimal.valueOf(amount * 1.2));
        line.setValidity(new DatePeriod(from, to));
        em().persist(line);
        return line;
    }

    static Date date(String isoDate) {
        // Midnight in the JVM's default zone, so the resulting instant depends on that zone;
        // "2024-03-01" becomes the start of that day locally.
        return Date.from(java.time.LocalDate.parse(isoDate).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }
}
