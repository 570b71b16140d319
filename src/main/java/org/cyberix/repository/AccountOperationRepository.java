package org.cyberix.repository;

import eec.epi.constant.enums.compta.CustomFieldsAccountOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.RecordedInvoice;

@Stateless
public class AccountOperationRepository extends EpiExtendedRepository<AccountOperation> {

    /**
     * Récupére les AccountOperations depuis la table account_operation selon les contraintes suivantes: <br>
     * <ul>
     *     <li>CF #1: De type I</li>
     *     <li>CF #2: Qui n'ont jamais été exportées</li>
     * </ul>
     * @param transactionDate La date de la transaction
     * @return Les AccountOperation correspondantes aux CF
     */
    public List<AccountOperation> getFilteredAccountOperations(Date transactionDate) {
        // Loads every matching entity in one list, with no paging, using the entityClass of the
        // parent repository.
        CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<AccountOperation> criteriaQuery = criteriaBuilder.createQuery(entityClass);
        Root<AccountOperation> accountOperationRoot = criteriaQuery.from(entityClass);

        criteriaQuery.select(accountOperationRoot).where(pendingPredicates(criteriaBuilder, accountOperationRoot, transactionDate));

        return getEntityManager().createQuery(criteriaQuery).getResultList();
    }

    public Long findLastPendingId(Date transactionDate) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<AccountOperation> root = query.from(AccountOperation.class);

        // MAX over no matching rows yields null, so this returns null rather than throwing when
        // nothing is pending.
        query.select(cb.max(root.get("id")))
                .where(pendingPredicates(cb, root, transactionDate));

        return getEntityManager().createQuery(query).getSingleResult();
    }

    public long countPending(Date transactionDate, long maxId) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<AccountOperation> root = query.from(AccountOperation.class);

        // Counts matching rows with id at most maxId; cb.and folds the filter array into one
        // conjunction, which is then combined with the bound.
        query.select(cb.count(root))
                .where(
                        cb.and(pendingPredicates(cb, root, transactionDate)),
                        cb.le(root.get("id"), maxId)
                );

        return getEntityManager().createQuery(query).getSingleResult();
    }

    public List<Long> findPendingIds(Date transactionDate, long afterId, long maxId, int limit) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<AccountOperation> root = query.from(AccountOperation.class);

        // Example: with afterId 0, maxId 1200 and limit 500 this returns the first 500 matching
        // ids in ascending order; the next call passes the last of them as afterId. Ascending
        // order is what lets the afterId cursor skip no rows.
        query.select(root.get("id"))
                .where(
                        cb.and(pendingPredicates(cb, root, transactionDate)),
                        cb.gt(root.get("id"), afterId),
                        cb.le(root.get("id"), maxId))
                .orderBy(cb.asc(root.get("id")));

        return getEntityManager().createQuery(query)
                .setMaxResults(limit)
                .getResultList();
    }

    private Predicate[] pendingPredicates(CriteriaBuilder criteriaBuilder,
                                          Root<AccountOperation> root,
                                          Date transactionDate) {
        // The type must equal I, and either cfValues is null or PostgreSQL's
        // jsonb_extract_path_text finds no value under the EXPORT_COMPTA key, which marks the row
        // as not yet exported.
        List<Predicate> predicates = new ArrayList<>();

        // CF #1
        predicates.add(criteriaBuilder.equal(root.get("type"), "I"));

        // CF #2
        predicates.add(criteriaBuilder.or(
                criteriaBuilder.isNull(root.get("cfValues")),
                criteriaBuilder.isNull(
                        criteriaBuilder.function(
                                "jsonb_extract_path_text",
                                String.class,
                                root.get("cfValues"),
                                criteriaBuilder.literal(CustomFieldsAccountOperation.EXPORT_COMPTA.getCode())
                        )
                )
        ));

        // A null date adds no condition, so every date matches.
        if (transactionDate != null) {
            predicates.add(criteriaBuilder.equal(root.get("transactionDate"), transactionDate));
        }

        return predicates.toArray(new Predicate[0]);
    }

    /**
     * FindAccountOperationsBySubscription
     * @param subscriptionId Une subscription id
     * @param customerId Un customer id
     * @return Les account operations correspondantes à une subscription donnée
     */
    public List<RecordedInvoice> getAccountOperationsBy(Long subscriptionId, Long customerId, List<MatchingStatusEnum> matchingStatus) {
        // Selects recorded invoices whose matching status is in the given list, whose customer
        // account has customerId, and whose invoice has at least one line for subscriptionId; the
        // query is untyped, so the result list is unchecked.
        String query = "SELECT ao FROM RecordedInvoice ao " +
                " WHERE ao.matchingStatus IN (:status) " +
                "AND ao.customerAccount.id = :customerId " +
                "AND  ao.invoice.id IN (  " +
                "SELECT il.invoice.id FROM InvoiceLine il " +
                " WHERE  il.subscription.id = :subscriptionId)";

        return getEntityManager().createQuery(query)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("customerId", customerId)
                .setParameter("status", matchingStatus)
                .getResultList();
    }
}
