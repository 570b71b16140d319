/*
 * Finds the seasonal coefficient for a billing cycle, month and exploitation, falling back to a
 * default object.
 */
package org.cyberix.repository;

import java.math.BigDecimal;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.conso.CoeffSaisonnier;

@Stateless
public class CoeffSaisonnierRepository extends EpiExtendedRepository<CoeffSaisonnier> {

    public CoeffSaisonnier findByBillingCycleAndMonth(Long billingCycleId, Integer month, String exploitation) {
        try {
            return getEntityManager().createNamedQuery("CoeffSaisonnier.findByBillingCycleAndMonthAndExploitation", CoeffSaisonnier.class)
                    .setParameter("billingCycleId", billingCycleId)
                    .setParameter("month", month)
                    .setParameter("exploitation", exploitation)
                    .getSingleResult();
        } catch (NoResultException e) {
            // No match yields a new, unsaved CoeffSaisonnier built from exploitation, month and
            // BigDecimal.ONE; the billing cycle id is not carried into it.
            return new CoeffSaisonnier(exploitation, month, BigDecimal.ONE);
        }
    }
}
