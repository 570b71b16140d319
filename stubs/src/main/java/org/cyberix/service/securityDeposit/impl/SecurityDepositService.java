/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.securityDeposit.impl;

import java.util.Date;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.apiv2.securityDeposit.SecurityDepositCancelInput;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositOperationEnum;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.model.securityDeposit.SecurityDepositTransaction;
import org.cyberix.service.base.PersistenceService;

/** Security deposits. */
@Stateless
public class SecurityDepositService extends PersistenceService<SecurityDeposit> {

    @Inject
    private SecurityDepositTransactionService securityDepositTransactionService;

    /** How many deposits were made from the template. */
    public Long countPerTemplate(SecurityDepositTemplate template) {
        return getEntityManager().createQuery("select count(sd) from SecurityDeposit sd where sd.template = :template", Long.class)
            .setParameter("template", template).getSingleResult();
    }

    /** Cancels the deposit, keeping the reason. */
    public void cancel(Long id, SecurityDepositCancelInput cancelInput) {
        SecurityDeposit securityDeposit = findById(id);
        securityDeposit.setStatus(SecurityDepositStatusEnum.CANCELED);
        securityDeposit.setCancelReason(cancelInput.getCancelReason());
        update(securityDeposit);
    }

    /**
     * Pays the balance back: a DEBIT movement of the whole current balance with the operation (the balance
     * becomes zero), and the deposit takes the status. The reason and the operation type are not kept.
     */
    public SecurityDeposit refund(SecurityDeposit securityDeposit, String reason, SecurityDepositOperationEnum operation,
            SecurityDepositStatusEnum status, String operationType, AccountOperation accountOperation) {
        SecurityDeposit managed = retrieveIfNotManaged(securityDeposit);
        SecurityDepositTransaction transaction = new SecurityDepositTransaction();
        transaction.setSecurityDeposit(managed);
        transaction.setAmount(managed.getCurrentBalance());
        transaction.setTransactionCategory(OperationCategoryEnum.DEBIT);
        transaction.setTransactionDate(new Date());
        transaction.setOperation(operation);
        transaction.setAccountOperation(accountOperation);
        securityDepositTransactionService.create(transaction);
        managed.setStatus(status);
        return update(managed);
    }
}
