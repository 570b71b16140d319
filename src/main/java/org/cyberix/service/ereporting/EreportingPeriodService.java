package org.cyberix.service.ereporting;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import java.util.Date;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.service.base.PersistenceService;

/**
 * Persistence service for {@link EreportingPeriod} entities. Provides a lookup
 * helper to detect when a row already exists for the same
 * {@code (seller, fluxCode, periodStart, periodEnd)} key.
 */
@Stateless
public class EreportingPeriodService extends PersistenceService<EreportingPeriod> {

    /**
     * Look up an existing {@link EreportingPeriod} row by its composite lookup
     * key. Returns {@code null} when no row matches.
     *
     * @param seller       seller of the period
     * @param fluxCode     flux code
     * @param periodStart  period start
     * @param periodEnd    period end
     * @return matching period, or {@code null}
     */
    public EreportingPeriod findByLookup(Seller seller, String fluxCode, Date periodStart, Date periodEnd) {
        // All four fields must match exactly. Dates compare to the stored precision, so a
        // differing time of day finds no row. A null argument matches nothing, and null is
        // returned.
        try {
            TypedQuery<EreportingPeriod> q = getEntityManager()
                    .createQuery("from EreportingPeriod ep "
                                    + "where ep.seller = :seller "
                                    + "and ep.fluxCode = :fluxCode "
                                    + "and ep.periodStart = :periodStart "
                                    + "and ep.periodEnd = :periodEnd", EreportingPeriod.class)
                    .setParameter("seller", seller)
                    .setParameter("fluxCode", fluxCode)
                    .setParameter("periodStart", periodStart)
                    .setParameter("periodEnd", periodEnd);
            // More than one matching row throws NonUniqueResultException, which is not caught
            // here. Only the no-row case becomes null.
            return q.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No EreportingPeriod found for seller={}, fluxCode={}, periodStart={}, periodEnd={}",
                    seller != null ? seller.getCode() : null, fluxCode, periodStart, periodEnd);
            return null;
        }
    }
}
