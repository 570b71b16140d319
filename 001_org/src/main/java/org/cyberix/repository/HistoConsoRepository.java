package org.cyberix.repository;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.conso.HistoConso;

@Stateless
public class HistoConsoRepository extends EpiExtendedRepository<HistoConso> {

    /** Historique de la souscription dont la fin de période est entre les deux dates, bornes incluses. */
    public List<HistoConso> findAllBySubscriptionAndDateBetween(Long subscriptionId, Date startDate, Date endDate) {
        return getEntityManager().createNamedQuery("HistoConso.findBySubscriptionIdAndDateBetween", HistoConso.class)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate)
                .getResultList();
    }
}
