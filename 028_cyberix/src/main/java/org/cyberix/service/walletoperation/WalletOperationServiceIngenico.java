/*
 * Looks up one wallet operation for a subscription, a period held in parameter1 and a code, using
 * a JPQL query on the entity manager from the persistence base class; when no row matches it
 * returns null.
 */
package org.cyberix.service.walletoperation;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class WalletOperationServiceIngenico extends PersistenceService<WalletOperation> {

    /**
     * The period is compared as text with parameter1, so callers must pass it in the same form it
     * was stored in.
     */
    private static final String FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE = "SELECT o FROM WalletOperation o WHERE o.subscription=:subscription and o.parameter1=:period and o.code=:code";

    public WalletOperation findBySubscriptionAndPeriodAndCode(Subscription subscription, String period, String code) {
        try {
            return getEntityManager()
                    .createQuery(FIND_BY_SUBSCRIPTION_PERIOD_AND_CODE, WalletOperation.class)
                    .setParameter("subscription", subscription)
                    .setParameter("period", period)
                    .setParameter("code", code)
                    .getSingleResult();
        } catch (NoResultException e) {
            // Only the no-row case becomes null; several matching rows still make getSingleResult
            // throw NonUniqueResultException.
            return null;
        }
    }
}
