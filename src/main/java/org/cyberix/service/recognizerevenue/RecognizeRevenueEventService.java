/*
 * Looks up revenue recognition events through the entity manager inherited from
 * PersistenceService. The single query returns the newest event of one event type for one billTo.
 */
package org.cyberix.service.recognizerevenue;

import javax.ejb.Stateless;

import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class RecognizeRevenueEventService extends PersistenceService<RecognizeRevenueEvent> {

    /**
     * The latest event of the type for the billTo, or null when it has none.
     */
    public RecognizeRevenueEvent getLastEventByBillTo(String eventType, String billTo) {
        // The id sort breaks ties between events on the same eventDate, so the higher id wins.
        // setMaxResults(1) with findFirst gives null instead of an exception when nothing matches.
        return getEntityManager()
                .createQuery("SELECT e FROM RecognizeRevenueEvent e WHERE e.eventType = :eventType AND e.billTo = :billTo ORDER BY e.eventDate DESC, e.id DESC",
                        RecognizeRevenueEvent.class)
                .setParameter("eventType", eventType)
                .setParameter("billTo", billTo)
                .setMaxResults(1)
                .getResultStream().findFirst().orElse(null);
    }
}
