package org.cyberix.service.walletoperation;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

/**
 * Wallet Operation Service implementation.
 */
@Stateless
public class WalletOperationServiceIngenico extends PersistenceService<WalletOperation> {

    /**
     * parameter1 carries the period, and at most one operation is expected per subscription,
     * period and code.
     */
    private static final String FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE = "SELECT o FROM WalletOperation o WHERE o.subscription=:subscription and o.parameter1=:period and o.code=:code";

    private static final String FIND_LAST_BY_SUBSCRIPTION = "SELECT o FROM WalletOperation o WHERE o.subscription=:subscription order by o.operationDate desc";

    /**
     * @param subscription subscription
     * @param period       period, matched against parameter1
     * @param code         code
     * @return wallet operation of subscription having the given period and having the given code
     */
    public WalletOperation findBySubscriptionAndPeriodAndCode(Subscription subscription, String period, String code) {
        try {
            return getEntityManager().createQuery(FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE, WalletOperation.class)
                    .setParameter("subscription", subscription)
                    .setParameter("period", period)
                    .setParameter("code", code).getSingleResult();
        } catch (NoResultException e) {
            // No match gives null; more than one match still throws NonUniqueResultException from
            // getSingleResult.
            return null;
        }
    }

    /**
     * @param subscription subscription
     * @return the wallet operation having the last operation date for the given subscription
     */
    public WalletOperation findLastWalletOperationBySubscription(Subscription subscription) {
        try {
            // Sorted newest operationDate first and capped at one row, so get(0) is the latest; no
            // rows makes get(0) throw, returned as null.
            return getEntityManager().createQuery(FIND_LAST_BY_SUBSCRIPTION, WalletOperation.class)
                    .setParameter("subscription", subscription).setMaxResults(1).getResultList().get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

}
