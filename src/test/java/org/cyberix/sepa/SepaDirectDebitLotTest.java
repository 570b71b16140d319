/*
 * Builds direct-debit lots from open invoices inside the container, then creates the payments for
 * one lot. The first test persists a builder, a lot operation and four invoices and lets the
 * service split them into lots by amount limit and IBAN country. It then mimics a sent lot by
 * creating one request item per invoice, and pays the lot. It checks the payment rows, the invoice
 * matching, and that a second payment run on the same lot is refused. The second test checks that
 * an amount limit with three decimals is rejected.
 */
package org.cyberix.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.util.PaymentSDDUtil;
import org.cyberix.model.billing.BankCoordinates;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.DDRequestLotOp;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.service.payments.impl.CustomUnitDDRequestLOTService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** Direct debit lots built from account operations, then their payments. */
class SepaDirectDebitLotTest extends ContainerTest {

    @Inject
    private CustomUnitDDRequestLOTService customUnitDDRequestLOTService;
    @Inject
    private PaymentSDDUtil paymentSDDUtil;

    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void operationsAreGroupedByAmountLimitAndIbanCountryThenPaid() throws Exception {
        // The limit is inclusive on the high side, and the out-of-EEA prefixes are given in mixed
        // case with a space after the comma. The CH IBAN is still classed non-EEA, so the list is
        // read without regard to case or spacing.
        Map<String, Object> context = Map.of("montant_limite", "1000.50", "IBAN_hors_ue", "ch, US");

        Map<String, List<Long>> lots = inTransaction(() -> {
            EntityManager em = customUnitDDRequestLOTService.getEntityManager();
            DDRequestBuilder builder = new DDRequestBuilder();
            builder.setCode("SEPA_" + unique);
            em.persist(builder);
            DDRequestLotOp lotOp = new DDRequestLotOp();
            em.persist(lotOp);
            // Two French invoices of 100 and 250, a Swiss one of 80 and a German one exactly at
            // the limit of 1000.50.
            List<AccountOperation> operations = List.of(invoice(em, "FR7630006000011234567890189", "100"),
                invoice(em, "FR7630006000011234567890189", "250"), invoice(em, "CH9300762011623852957", "80"),
                invoice(em, "DE89370400440532013000", "1000.50"));

            Map<DDRequestLOT, List<AccountOperation>> built = customUnitDDRequestLOTService.unitSDDCreateDdRequestLots(new JobExecutionResultImpl(),
                builder, lotOp, operations, "S1", paymentSDDUtil.getOutOfUEIBANPrefixList(context), paymentSDDUtil.getAmountLimit(context));

            Map<String, List<Long>> idAndSizeBySuffix = new TreeMap<>();
            built.forEach((lot, aos) -> {
                // Lot file names take the form builder code, lot id, then a suffix for amount band
                // and region. Removing the prefix leaves keys such as BELOW-LIMIT_EEA. The value
                // pairs the lot id with its number of operations.
                idAndSizeBySuffix.put(lot.getFileName().replace("SEPA_" + unique + "_" + lot.getId() + "_", ""), List.of(lot.getId(), (long) aos.size()));
                // One request item per invoice, linked back to the invoice, stands in for a lot
                // that has been sent, so payment creation has items to work on.
                for (AccountOperation ao : aos) {
                    DDRequestItem item = new DDRequestItem();
                    item.setDdRequestLOT(lot);
                    item.setAmount(ao.getUnMatchingAmount());
                    em.persist(item);
                    ao.setDdRequestItem(item);
                }
            });
            return idAndSizeBySuffix;
        });
        // The TreeMap sorts the keys. The German invoice at exactly 1000.50 falls in ABOVE-LIMIT,
        // the two French invoices in BELOW-LIMIT_EEA and the Swiss one in BELOW-LIMIT_non-EEA.
        assertEquals(List.of("ABOVE-LIMIT_EEA", "BELOW-LIMIT_EEA", "BELOW-LIMIT_non-EEA"), new ArrayList<>(lots.keySet()));
        assertEquals(List.of(1L, 2L, 1L), lots.values().stream().map(idAndSize -> idAndSize.get(1)).collect(Collectors.toList()));

        // The lot with the two French invoices, whose payments total 100 + 250.
        Long lotId = lots.get("BELOW-LIMIT_EEA").get(0);
        // A detached lot carrying only the id is passed to the service.
        DDRequestLOT lot = new DDRequestLOT();
        lot.setId(lotId);
        JobExecutionResultImpl result = new JobExecutionResultImpl();
        customUnitDDRequestLOTService.createPaymentsOrRefundsForDDRequestLot(lot, 2L, 0L, result);

        assertEquals(2, result.getNbItemsCorrectlyProcessed());
        // Both payments are PAY_SDD credits, summing to 100 + 250 = 350.
        assertEquals(List.of(Map.of("transaction_category", "CREDIT", "amount", new BigDecimal("350.000000000000"))),
            sql("select transaction_category, sum(amount) as amount from account_operation where code = 'PAY_SDD' and id in "
                + "(select payment_id from ar_ddrequest_item where ddrequest_lot_id = ?) group by transaction_category", lotId));
        // Every invoice of the lot is expected to be fully matched: no unmatched amount left, and
        // matching status L.
        assertTrue(sql("select 1 from account_operation where ddrequest_item_id in (select id from ar_ddrequest_item where ddrequest_lot_id = ?) "
            + "and (un_matching_amount <> 0 or matching_status <> 'L')", lotId).isEmpty());
        // A second run on the same lot fails with this exact message.
        BusinessException again = assertThrows(BusinessException.class, () -> customUnitDDRequestLOTService.createPaymentsOrRefundsForDDRequestLot(lot, 1L, 0L, null));
        assertEquals("Payment Already created.", again.getMessage());
    }

    @Test
    void amountLimitWithThreeDecimalsIsRefused() {
        // Two decimals are accepted, as 1000.50 shows, while 10.123 is refused with a message in
        // French.
        BusinessException e = assertThrows(BusinessException.class, () -> paymentSDDUtil.getAmountLimit(Map.of("montant_limite", "10.123")));
        assertTrue(e.getMessage().startsWith("Le montant limite est invalide"));
    }

    /**
     * Each invoice gets its own DD payment method carrying the IBAN, and a customer account whose
     * preferred method it is. The IBAN decides the lot region. Amount and unmatched amount are
     * equal, so the whole invoice is open for collection.
     */
    private AccountOperation invoice(EntityManager em, String iban, String amount) {
        DDPaymentMethod paymentMethod = new DDPaymentMethod();
        paymentMethod.setBankCoordinates(new BankCoordinates());
        paymentMethod.getBankCoordinates().setIban(iban);
        em.persist(paymentMethod);
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setCode("CA_" + unique);
        customerAccount.setPreferredPaymentMethod(paymentMethod);
        em.persist(customerAccount);
        AccountOperation invoice = new AccountOperation();
        invoice.setTransactionCategory(OperationCategoryEnum.DEBIT);
        invoice.setAmount(new BigDecimal(amount));
        invoice.setUnMatchingAmount(new BigDecimal(amount));
        invoice.setCustomerAccount(customerAccount);
        em.persist(invoice);
        return invoice;
    }
}
