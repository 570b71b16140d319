/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

/** Wallet operations. */
@Stateless
public class WalletOperationService extends PersistenceService<WalletOperation> {

    /** The wallet operations aggregated into a rated transaction. */
    public List<WalletOperation> listByRatedTransactionId(Long ratedTransactionId) {
        return getEntityManager().createQuery("select w from WalletOperation w where w.ratedTransaction.id = :id order by w.id", WalletOperation.class)
            .setParameter("id", ratedTransactionId).getResultList();
    }
}
