/*
 * Looks up mediation accesses by accessUserId, either the single one valid at a date or all of
 * them for a set of ids. Both queries join-fetch the subscription, so it comes back in the same
 * SELECT.
 */
package org.cyberix.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Root;

import org.cyberix.model.mediation.Access;

@Stateless
public class MedinaAccessRepository extends EpiExtendedRepository<Access> {

    public MedinaAccessRepository() {
        super();
    }

    /**
     * Keeps accesses whose start is on or before the date and whose end is on or after it or open.
     * Both bounds are inclusive. With no ordering, when several overlap, whichever row comes first
     * is returned; none yields null.
     */
    public Access findByIdPds(String idPds, Date date) {
        final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        final CriteriaQuery<Access> query = cb.createQuery(entityClass);
        Root<Access> root = query.from(entityClass);
        // An inner fetch join, so accesses without a subscription never match.
        root.fetch("subscription", JoinType.INNER);
        query.select(root);

        query.where(
                cb.equal(root.get("accessUserId"), idPds),
                cb.lessThanOrEqualTo(root.get("startDate"), date),
                cb.or(
                        cb.greaterThanOrEqualTo(root.get("endDate"), date),
                        cb.isNull(root.get("endDate"))
                )
        );

        return getEntityManager().createQuery(query)
                .setMaxResults(1)
                .getResultList().stream().findFirst().orElse(null);
    }

    /**
     * Récupère tous les accès correspondant à la liste d'idPds fournie,
     * avec subscription chargée par join fetch.
     */
    public List<Access> findAllByIdPdsWithSubscription(Collection<String> idPdsList) {
        // A null or empty collection returns an empty list without querying.
        if (idPdsList == null || idPdsList.isEmpty()) {
            return Collections.emptyList();
        }
        // Ordering by id gives callers a stable sequence when several accesses share an idPds.
        return getEntityManager().createQuery(
                "select a from Access a join fetch a.subscription where a.accessUserId in :ids order by a.id", Access.class)
                .setParameter("ids", idPdsList)
                .getResultList();
    }

}
