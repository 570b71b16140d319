/*
 * Turns direct debit request items into payment or refund account operations.
 * launchAndForgetPaymentCreation runs asynchronously without a transaction and calls
 * createPaymentOrRefund once per item through its own business proxy, so that each call gets a
 * REQUIRES_NEW transaction of its own. Failures are recorded on the job result and left out of the
 * returned count. createPaymentOrRefund reloads the item by id and checks it. It then builds an
 * operation of the opposite category and spreads the request amount over the item's operations.
 */
package org.cyberix.admin.sepa;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;

/**
 * Creates, for direct debit requests, the payment (or refund) of each request and matches it with the
 * request's account operations.
 */
@Stateless
public class CustomUnitSepaDirectDebitAsync {

    @PersistenceContext
    private EntityManager em;

    @Resource
    private SessionContext sessionContext;

    /**
     * One transaction per request: a request that fails is counted in error and leaves the others
     * unaffected.
     *
     * @return the number of payments or refunds created
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Future<String> launchAndForgetPaymentCreation(List<DDRequestItem> ddRequestItems, JobExecutionResultImpl result) {
        // Calling through the business object rather than this lets the container apply
        // createPaymentOrRefund's REQUIRES_NEW attribute; a plain self-call would run without it.
        CustomUnitSepaDirectDebitAsync self = sessionContext.getBusinessObject(CustomUnitSepaDirectDebitAsync.class);
        int created = 0;
        for (DDRequestItem item : ddRequestItems) {
            try {
                self.createPaymentOrRefund(item.getId());
                created++;
                // result may be null, and created is still counted in that case.
                if (result != null) {
                    result.registerSucces();
                }
            } catch (Exception e) {
                // The innermost cause is reported, because an exception thrown inside the new
                // transaction can reach this point wrapped by the container.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                if (result != null) {
                    result.registerError(item.getId(), cause.getMessage());
                }
            }
        }
        // The count is returned as a string once every item has been tried; an empty list gives
        // "0".
        return new AsyncResult<>(String.valueOf(created));
    }

    /**
     * The operations of a request are debits (invoices) for a payment, which is a credit, and credits
     * for a refund, which is a debit. The payment takes the request amount and settles the operations in
     * their order; what it cannot settle stays unmatched on the operation.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createPaymentOrRefund(Long ddRequestItemId) {
        // The item is loaded by id inside the new transaction, so it and its operations are
        // managed and the changes below are written when the transaction commits.
        DDRequestItem item = em.find(DDRequestItem.class, ddRequestItemId);
        if (item.getPayment() != null) {
            throw new BusinessException("Payment already created for DDRequestItem " + ddRequestItemId);
        }
        List<AccountOperation> operations = item.getAccountOperations();
        if (operations.isEmpty()) {
            throw new BusinessException("DDRequestItem " + ddRequestItemId + " has no account operation");
        }
        // All operations must share the first one's category; for example, one DEBIT together with
        // one CREDIT operation is rejected.
        OperationCategoryEnum operationsCategory = operations.get(0).getTransactionCategory();
        if (operations.stream().anyMatch(ao -> ao.getTransactionCategory() != operationsCategory)) {
            throw new BusinessException("DDRequestItem " + ddRequestItemId + " mixes debit and credit operations");
        }
        boolean payment = operationsCategory == OperationCategoryEnum.DEBIT;

        AccountOperation paymentOrRefund = new AccountOperation();
        paymentOrRefund.setCode(payment ? "PAY_SDD" : "REF_SDD");
        paymentOrRefund.setDescription((payment ? "Payment" : "Refund") + " of DDRequestItem " + ddRequestItemId);
        paymentOrRefund.setTransactionCategory(payment ? OperationCategoryEnum.CREDIT : OperationCategoryEnum.DEBIT);
        paymentOrRefund.setTransactionDate(new Date());
        paymentOrRefund.setAmount(item.getAmount());
        paymentOrRefund.setCustomerAccount(operations.get(0).getCustomerAccount());
        paymentOrRefund.setSeller(operations.get(0).getSeller());

        // For example, an amount of 100 against operations with 60 and then 70 unmatched: the
        // first takes 60 and becomes L, and the second takes 40, keeps 30 and becomes P. An
        // operation whose unmatched amount is null counts with its full amount.
        BigDecimal remaining = item.getAmount();
        for (AccountOperation operation : operations) {
            if (remaining.signum() == 0) {
                break;
            }
            BigDecimal unmatched = operation.getUnMatchingAmount() == null ? operation.getAmount() : operation.getUnMatchingAmount();
            BigDecimal matched = unmatched.min(remaining);
            operation.setUnMatchingAmount(unmatched.subtract(matched));
            operation.setMatchingStatus(operation.getUnMatchingAmount().signum() == 0 ? MatchingStatusEnum.L : MatchingStatusEnum.P);
            remaining = remaining.subtract(matched);
        }
        // Whatever the operations could not absorb stays unmatched on the payment, which then gets
        // P instead of L.
        paymentOrRefund.setUnMatchingAmount(remaining);
        paymentOrRefund.setMatchingStatus(remaining.signum() == 0 ? MatchingStatusEnum.L : MatchingStatusEnum.P);
        em.persist(paymentOrRefund);
        // Once the payment is linked to the item, a later call for the same item fails the first
        // check.
        item.setPayment(paymentOrRefund);
    }
}
