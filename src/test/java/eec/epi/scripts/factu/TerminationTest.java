/*
 * Container tests for three termination scripts: the final billing of security deposits, the
 * refund of old deposits, and the termination form PDF. Each test builds its data with FactuData
 * inside one inTransaction call and returns the ids it needs. It then runs the script in a second
 * transaction, through run or scriptInstanceService.execute, and reloads the entities by those ids
 * in a third transaction to check them. The deposit, transaction and recorded helpers persist
 * security deposits, deposit transactions and recorded invoices through the FactuData's entity
 * manager. pdfText turns the written PDF into text that the assertions can search.
 */
package eec.epi.scripts.factu;

import static eec.epi.scripts.factu.FactuData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.inject.Inject;

import org.cyberix.commons.utils.ParamBean;
import org.cyberix.model.Auditable;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositOperationEnum;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.model.securityDeposit.SecurityDepositTransaction;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** Terminations: the final billing of the deposits, the refund of old deposits, the termination form. */
class TerminationTest extends ContainerTest {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private InvoiceService invoiceService;

    @Test
    void finalBillingCreditsTheDepositsAndRefundsThem() throws Exception {
        // The ids come back as an array because later transactions reload the entities by id; the
        // order is wallet operation, first deposit, second deposit, subscription, read below as
        // ids[0] to ids[3].
        Long[] ids = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            d.article("AR_DECOMPTE_A_RESILIATION");
            d.invoiceType("COM");
            // A zero-percent tax is seeded under code TAX_00 only when the database holds none;
            // the guard skips it when one already exists.
            if (d.em.createQuery("select t from Tax t where t.percent = 0", Tax.class).getResultList().isEmpty()) {
                Tax zero = d.byCode(Tax.class, "TAX_00");
                zero.setPercent(BigDecimal.ZERO);
                d.em.persist(zero);
            }
            // The two deposits hold 30 and 20, so the credit invoice checked below is their sum
            // negated: 30 + 20 = 50, hence -50.
            Long first = deposit(d, SecurityDepositStatusEnum.LOCKED, "30").getId();
            Long second = deposit(d, SecurityDepositStatusEnum.VALIDATED, "20").getId();
            // This wallet operation of 12 is the entity handed to the script; afterwards it is
            // expected to be TREATED with an amount of zero.
            WalletOperation walletOperation = new WalletOperation();
            walletOperation.setSubscription(d.subscription);
            walletOperation.setBillingAccount(d.billingAccount);
            walletOperation.setAmountWithoutTax(new BigDecimal("12"));
            walletOperation.setAmountWithTax(new BigDecimal("12"));
            d.em.persist(walletOperation);
            return new Long[] { walletOperation.getId(), first, second, d.subscription.getId() };
        });

        run("FinalBillingTerminationScript", WalletOperation.class, ids[0]);

        inTransaction(() -> {
            // getSingleResult throws unless exactly one distinct invoice carries lines for the
            // subscription, so the script must have produced a single invoice for it.
            Invoice credit = invoiceService.getEntityManager()
                    .createQuery("select distinct il.invoice from InvoiceLine il where il.subscription.id = :id", Invoice.class)
                    .setParameter("id", ids[3]).getSingleResult();
            assertEquals(InvoiceStatusEnum.VALIDATED, credit.getStatus());
            // compareTo is used instead of equals so that a difference in scale, such as -50.00
            // against -50, does not fail the check.
            assertEquals(0, new BigDecimal("-50").compareTo(credit.getAmountWithTax()));
            assertEquals(0, credit.getAmountWithTax().compareTo(credit.getNetToPay()));
            assertEquals("AR_DECOMPTE_A_RESILIATION", credit.getInvoiceLines().get(0).getAccountingArticle().getCode());
            assertTrue(credit.getInvoiceNumber() != null && credit.getRecordedInvoice() != null);
            // Both deposits are expected to end as AUTO_REFUND with a zero balance, whether they
            // started LOCKED or VALIDATED.
            for (Long id : new Long[] { ids[1], ids[2] }) {
                SecurityDeposit deposit = invoiceService.getEntityManager().find(SecurityDeposit.class, id);
                assertEquals(SecurityDepositStatusEnum.AUTO_REFUND, deposit.getStatus());
                assertEquals(0, deposit.getCurrentBalance().signum());
            }
            WalletOperation walletOperation = invoiceService.getEntityManager().find(WalletOperation.class, ids[0]);
            assertEquals(WalletOperationStatusEnum.TREATED, walletOperation.getStatus());
            assertEquals(0, walletOperation.getAmountWithTax().signum());
            return null;
        });
    }

    @Test
    void refundsDepositsLockedForTwoYearsWithoutIncident() throws Exception {
        // The 3L forces long arithmetic, because 3 × 365 × 24 × 3600 × 1000 = 94,608,000,000 is
        // beyond the int range.
        Date threeYearsAgo = new Date(System.currentTimeMillis() - 3L * 365 * 24 * 3600 * 1000);
        Long[] ids = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            // The charge template is persisted only when byCode hands back one that has no id yet.
            if (d.byCode(OneShotChargeTemplate.class, "CH_OS_REMBOURSEMENT_AVANCE_SUR_CONSOMMATION").getId() == null) {
                d.em.persist(d.byCode(OneShotChargeTemplate.class, "CH_OS_REMBOURSEMENT_AVANCE_SUR_CONSOMMATION"));
            }
            // The locked deposit of 150 gets two deposit transactions dated three years back, and
            // it is expected to become AUTO_REFUND with one refund wallet operation of -150.
            SecurityDeposit locked = deposit(d, SecurityDepositStatusEnum.LOCKED, "150");
            transaction(d, locked, threeYearsAgo);
            transaction(d, locked, threeYearsAgo);
            SecurityDeposit validated = deposit(d, SecurityDepositStatusEnum.VALIDATED, "80");
            // The validated deposit of 80 gets a creation date three years back and is expected to
            // become CANCELED, with no wallet operation of its own.
            validated.getAuditable().setCreated(threeYearsAgo);

            // A second FactuData on the same offer owns one overdue invoice, due 2025-01-01, and
            // one invoice due in 30 days; its locked deposit is expected to stay LOCKED.
            FactuData late = new FactuData(d.em, "OFFRE_BT_UD", "BT");
            Invoice overdue = late.invoice(new Date(), "100");
            overdue.setDueDate(date(2025, 1, 1));
            overdue.setPaymentStatus(InvoicePaymentStatusEnum.UNPAID);
            Invoice notDue = late.invoice(new Date(), "100");
            notDue.setDueDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            notDue.setPaymentStatus(InvoicePaymentStatusEnum.UNPAID);
            SecurityDeposit lateDeposit = deposit(late, SecurityDepositStatusEnum.LOCKED, "60");
            transaction(late, lateDeposit, threeYearsAgo);
            return new Long[] { locked.getId(), validated.getId(), lateDeposit.getId(), overdue.getId(), notDue.getId(), d.subscription.getId() };
        });

        // The script runs with an empty context, so it is not bound to any one entity.
        inTransaction(() -> scriptInstanceService.execute("eec.epi.scripts.factu.RemboursementAvanceSurConsoScript", new HashMap<>()));

        // Only the overdue invoice is expected to get the cf_incident flag; the invoice due in 30
        // days is not.
        assertEquals(List.of(true, false), List.of(incident(ids[3]), incident(ids[4])));
        inTransaction(() -> {
            assertEquals(SecurityDepositStatusEnum.AUTO_REFUND, deposit(ids[0]).getStatus());
            assertEquals(SecurityDepositStatusEnum.CANCELED, deposit(ids[1]).getStatus());
            assertEquals(SecurityDepositStatusEnum.LOCKED, deposit(ids[2]).getStatus());
            // The query covers only the first subscription, so the single refund found comes from
            // the 150 deposit.
            List<WalletOperation> refunds = invoiceService.getEntityManager()
                    .createQuery("select w from WalletOperation w where w.subscription.id = :id", WalletOperation.class).setParameter("id", ids[5])
                    .getResultList();
            assertEquals(1, refunds.size());
            assertEquals(0, new BigDecimal("-150").compareTo(refunds.get(0).getAmountWithoutTax()));
            return null;
        });
    }

    @Test
    void terminationFormIsWrittenAsPdf() throws Exception {
        // The subscription code is returned with its id because it is part of the PDF file name.
        Object[] subscription = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            // The January invoice of 1200 is numbered 000000101 and recorded as a debit; the
            // February invoice of -300 is numbered 000000102 and recorded as a credit.
            Invoice monthly = d.invoice(date(2025, 1, 31), "1200");
            d.line(monthly, "AR_BT_BASE_EA", "100", "12", date(2025, 1, 1), date(2025, 1, 31));
            monthly.setInvoiceNumber("000000101");
            recorded(d, monthly, OperationCategoryEnum.DEBIT);
            Invoice last = d.invoice(date(2025, 2, 28), "-300");
            d.line(last, "AR_BT_BASE_EA", "-25", "12", date(2025, 2, 1), date(2025, 2, 28));
            last.setInvoiceNumber("000000102");
            recorded(d, last, OperationCategoryEnum.CREDIT);
            // CF_FACTURE_A_ARRET holds the id of the last invoice as text; the next test leaves it
            // unset and expects an error.
            d.subscription.setStatus(SubscriptionStatusEnum.RESILIATED);
            d.subscription.setCfValue("CF_FACTURE_A_ARRET", last.getId().toString());
            return new Object[] { d.subscription.getId(), d.subscription.getCode() };
        });
        // The expected path is the reports folder under the chroot directory, with the
        // subscription code in the file name.
        Path pdf = Paths.get(ParamBean.getInstance().getChrootDir(), "reports", "bordereau-de-resiliation-" + subscription[1] + ".pdf");

        run("TerminationFormGenerationScript", Subscription.class, (Long) subscription[0]);

        String text = pdfText(pdf);
        // The check on the %PDF header works because pdfText puts the raw file first and appends
        // the inflated streams after it.
        assertTrue(text.startsWith("%PDF"));
        // Text shown on a PDF page appears as a parenthesised string followed by Tj, which can
        // only be found once the content streams are inflated.
        assertTrue(text.contains("(2 route du Port)Tj") && text.contains("(98800 Nouméa)Tj"), text);
        assertTrue(text.contains("(FACTURE n° 000000101 DE 01/2025)Tj") && text.contains("(FACTURE A L'ARRET NO 000000102)Tj"), text);
    }

    /** The PDF with its compressed streams inflated, read as Latin-1. */
    private static String pdfText(Path pdf) throws Exception {
        String raw = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder(raw);
        // The non-greedy match on each stream body, with DOTALL, makes every stream a separate
        // match, even when a body contains line breaks.
        Matcher stream = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(raw);
        while (stream.find()) {
            Inflater inflater = new Inflater();
            inflater.setInput(stream.group(1).getBytes(StandardCharsets.ISO_8859_1));
            // One inflate call into this 64 KiB buffer keeps at most 65,536 inflated bytes of each
            // stream.
            byte[] buffer = new byte[1 << 16];
            try {
                // A stream that is not zlib data throws DataFormatException and is skipped.
                text.append(new String(buffer, 0, inflater.inflate(buffer), StandardCharsets.ISO_8859_1));
            } catch (DataFormatException e) {
                // an image
            }
        }
        return text.toString();
    }

    @Test
    void terminationFormNeedsTheTerminationInvoice() throws Exception {
        // This subscription has no CF_FACTURE_A_ARRET value, so the script finds no termination
        // invoice.
        Object[] subscription = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            return new Object[] { d.subscription.getId(), d.subscription.getCode() };
        });

        Exception error = assertThrows(Exception.class, () -> run("TerminationFormGenerationScript", Subscription.class, (Long) subscription[0]));

        assertTrue(error.getMessage().contains("Aucune facture de résiliation trouvée pour la souscription " + subscription[1]), error.getMessage());
        // Besides the error, no PDF may be left behind for the subscription.
        assertFalse(Files.exists(Paths.get(ParamBean.getInstance().getChrootDir(), "reports", "bordereau-de-resiliation-" + subscription[1] + ".pdf")));
    }

    /**
     * Reuses the first template named AVANCE_SUR_CONSOMMATION, or creates one, and counts one more
     * instantiation, starting from 1 when the count is null. Amount and current balance both take
     * the given balance. The code is built from the suffix and the balance, so two deposits of the
     * same balance in one FactuData would share a code. The new Auditable lets a test set the
     * creation date afterwards.
     */
    private static SecurityDeposit deposit(FactuData d, SecurityDepositStatusEnum status, String balance) {
        SecurityDepositTemplate template = d.em.createQuery("select t from SecurityDepositTemplate t where t.templateName = 'AVANCE_SUR_CONSOMMATION'",
                SecurityDepositTemplate.class).getResultStream().findFirst().orElseGet(() -> {
                    SecurityDepositTemplate created = new SecurityDepositTemplate();
                    created.setTemplateName("AVANCE_SUR_CONSOMMATION");
                    d.em.persist(created);
                    return created;
                });
        template.setNumberOfInstantiation(template.getNumberOfInstantiation() == null ? 1L : template.getNumberOfInstantiation() + 1);
        SecurityDeposit deposit = new SecurityDeposit();
        deposit.setCode("SD-" + d.suffix + "-" + balance);
        deposit.setTemplate(template);
        deposit.setStatus(status);
        deposit.setAmount(new BigDecimal(balance));
        deposit.setCurrentBalance(new BigDecimal(balance));
        deposit.setSubscription(d.subscription);
        deposit.setBillingAccount(d.billingAccount);
        deposit.setSeller(d.seller);
        deposit.setAuditable(new Auditable());
        d.em.persist(deposit);
        return deposit;
    }

    /**
     * Records a credit of 1 of type REFUND_SECURITY_DEPOSIT against the deposit, dated with the
     * given date.
     */
    private static void transaction(FactuData d, SecurityDeposit deposit, Date date) {
        SecurityDepositTransaction transaction = new SecurityDepositTransaction();
        transaction.setSecurityDeposit(deposit);
        transaction.setAmount(BigDecimal.ONE);
        transaction.setTransactionCategory(OperationCategoryEnum.CREDIT);
        transaction.setOperation(SecurityDepositOperationEnum.REFUND_SECURITY_DEPOSIT);
        transaction.setTransactionDate(date);
        d.em.persist(transaction);
    }

    /**
     * Links the invoice both as the main invoice and in the invoices list, with matching status O,
     * the invoice's amount with tax, and the customer account of the billing account.
     */
    private static void recorded(FactuData d, Invoice invoice, OperationCategoryEnum category) {
        RecordedInvoice recordedInvoice = new RecordedInvoice();
        recordedInvoice.setInvoice(invoice);
        recordedInvoice.getInvoices().add(invoice);
        recordedInvoice.setCustomerAccount(d.billingAccount.getCustomerAccount());
        recordedInvoice.setTransactionCategory(category);
        recordedInvoice.setMatchingStatus(MatchingStatusEnum.O);
        recordedInvoice.setAmount(invoice.getAmountWithTax());
        d.em.persist(recordedInvoice);
    }

    /**
     * Has no transaction of its own, so it is called from inside inTransaction.
     */
    private SecurityDeposit deposit(Long id) {
        return invoiceService.getEntityManager().find(SecurityDeposit.class, id);
    }

    /**
     * Reads the invoice in its own transaction; Boolean.TRUE.equals returns false when the field
     * is null or is not a Boolean.
     */
    private boolean incident(Long invoiceId) throws Exception {
        return inTransaction(() -> Boolean.TRUE.equals(invoiceService.findById(invoiceId).getCfValue("cf_incident")));
    }

    /**
     * Loads the entity of the given type and id, puts it in the context under
     * Script.CONTEXT_ENTITY, and runs the script named by the package prefix plus the given name;
     * the script's result is discarded.
     */
    private void run(String script, Class<?> type, Long id) throws Exception {
        inTransaction(() -> {
            Map<String, Object> context = new HashMap<>();
            context.put(Script.CONTEXT_ENTITY, invoiceService.getEntityManager().find(type, id));
            return scriptInstanceService.execute("eec.epi.scripts.factu." + script, context);
        });
    }
}
