/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.securityDeposit.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositTransaction;
import org.cyberix.service.base.PersistenceService;

/** Movements on security deposit balances. */
@Stateless
public class SecurityDepositTransactionService extends PersistenceService<SecurityDepositTransaction> {

    /** Records the movement and moves the deposit's balance: a DEBIT takes the amount off, a CREDIT adds it. */
    @Override
    public void create(SecurityDepositTransaction transaction) {
        super.create(transaction);
        SecurityDeposit securityDeposit = retrieveIfNotManaged(transaction.getSecurityDeposit());
        securityDeposit.setCurrentBalance(transaction.getTransactionCategory() == OperationCategoryEnum.DEBIT
            ? securityDeposit.getCurrentBalance().subtract(transaction.getAmount())
            : securityDeposit.getCurrentBalance().add(transaction.getAmount()));
    }
}
