/*
 * Reads a subscription's consumption history in two ways. One uses a named query with two bounds,
 * both included. The other works out the calendar month that holds a date and queries that month's
 * end dates with a half-open range, ordered by end date.
 */
package org.cyberix.repository;

import java.util.Calendar;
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

    /** Historique de la souscription dont la fin de période tombe dans le mois de la date. */
    public List<HistoConso> findAllBySubscriptionAndDate(Long subscriptionId, Date date) {
        // Calendar.getInstance uses the default time zone, so the month bounds are those of the
        // server's zone.
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        // These steps set the time to midnight of the first day: a date on the 17th at 14:05
        // becomes the 1st at 00:00:00.000.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The clone keeps start unchanged when end is moved forward.
        Calendar end = (Calendar) start.clone();
        // Calendar.add rolls over the year, so a December date gives an end on the 1st of January.
        end.add(Calendar.MONTH, 1);
        // The end is excluded, so a history ending exactly at the next month's first midnight
        // falls in the next month and not this one.
        return getEntityManager().createQuery("SELECT h FROM HistoConso h WHERE h.subscription.id = :subscriptionId"
                        + " AND h.dateFin >= :start AND h.dateFin < :end ORDER BY h.dateFin", HistoConso.class)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("start", start.getTime())
                .setParameter("end", end.getTime())
                .getResultList();
    }
}
