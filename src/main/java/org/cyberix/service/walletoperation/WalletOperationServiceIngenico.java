/*
 * Looks up a subscription's wallet operations with JPQL queries on the inherited entity manager.
 * One finds the operation matching a period, stored in parameter1, and a code; the other finds the
 * latest operation by date. Both return null when nothing matches.
 */
package org.cyberix.service.walletoperation;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class WalletOperationServiceIngenico extends PersistenceService<WalletOperation> {

    /**
     * Expects at most one matching row; more would make getSingleResult throw
     * NonUniqueResultException, which is not caught here.
     */
    private static final String FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE = "SELECT o FROM WalletOperation o WHERE o.subscription=:subscription and o.parameter1=:period and o.code=:code";
    /**
     * Descending date order with setMaxResults(1) keeps only the newest operation; rows with equal
     * dates give no fixed pick.
     */
    private static final String FIND_LAST_BY_SUBSCRIPTION = "SELECT o FROM WalletOperation o WHERE o.subscription=:subscription order by o.operationDate desc";

    public WalletOperation findBySubscriptionAndPeriodAndCode(Subscription subscription, String period, String code) {
        try {
            return getEntityManager().createQuery(FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE, WalletOperation.class).setParameter("subscription", subscription)
                .setParameter("period", period).setParameter("code", code).getSingleResult();
        } catch (NoResultException e) {
            // getSingleResult signals zero rows by throwing, so that case becomes null here.
            return null;
        }
    }

    public WalletOperation findLastWalletOperationBySubscription(Subscription subscription) {
        try {
            List<WalletOperation> operations = getEntityManager().createQuery(FIND_LAST_BY_SUBSCRIPTION, WalletOperation.class).setParameter("subscription", subscription).setMaxResults(1).getResultList();
            // getResultList returns an empty list rather than throwing, so a subscription without
            // operations yields null.
            return operations.isEmpty() ? null : operations.get(0);
        } catch (NoResultException e) {
            return null;
        }
    }

}
