/*
 * Looks up the billing run with the latest processDate, wrapped in an Optional.
 */
package org.cyberix.repository;

import java.util.Optional;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.billing.BillingRun;

@Stateless
public class BillingRunServiceRepository extends EpiExtendedRepository<BillingRun> {

    /**
     * Récupére le dernier billing run existant
     * @return Le dernier billing run existant
     */
    public Optional<BillingRun> findLastExecutedBillingRun() {
        try {
            // setMaxResults(1) keeps getSingleResult from failing when several runs exist; an
            // empty table throws NoResultException, which becomes an empty Optional.
            return Optional.of((BillingRun) getEntityManager()
                    .createQuery("SELECT br FROM BillingRun br ORDER BY processDate DESC")
                    .setMaxResults(1)
                    .getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }
}
