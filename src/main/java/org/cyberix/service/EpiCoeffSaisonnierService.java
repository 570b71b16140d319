/*
 * Persistence service for CoeffSaisonnier whose single lookup passes a billing cycle id, a month
 * and an exploitation value to the repository.
 */
package org.cyberix.service;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.conso.CoeffSaisonnier;
import org.cyberix.repository.CoeffSaisonnierRepository;
import org.cyberix.service.base.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EpiCoeffSaisonnierService extends PersistenceService<CoeffSaisonnier> {

    private final static Logger log = LoggerFactory.getLogger(EpiCoeffSaisonnierService.class);

    @Inject
    private CoeffSaisonnierRepository coeffSaisonnierRepository;

    /**
     * All three arguments go through unchanged to the repository's findByBillingCycleAndMonth.
     */
    public CoeffSaisonnier findByBillingCycleAndMonthAndExploitation(Long billingCycleId, Integer month, String exploitation) {
        return coeffSaisonnierRepository.findByBillingCycleAndMonth(billingCycleId, month, exploitation);
    }

}
