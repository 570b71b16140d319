/*
 * Provides two operations on rated transactions: a bulk update of the parameterExtra column for
 * one id, and a JPQL count of transactions whose invoice line belongs to a given invoice and
 * billing run and whose code is in a given list.
 */
package org.cyberix.repository;

import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Root;

import org.cyberix.model.billing.RatedTransaction;

@Stateless
public class RatedTransactionRepository extends EpiExtendedRepository<RatedTransaction>{

	private static final String RT_COUNT_BY_INVOICE_BILLING_RUN_AND_CHARGES_QUERY =
			"SELECT COUNT(rt.id) FROM RatedTransaction rt LEFT JOIN rt.invoiceLine il "
					+ " WHERE il.invoice.id = :invoiceId AND il.billingRun.id = :billingRunId AND rt.code IN (:codes)";

	/**
	 * Runs as a bulk update, so it writes straight to the database and does not refresh a
	 * RatedTransaction already loaded in the current persistence context. An unknown id simply
	 * updates zero rows.
	 */
	public void changeExtraParameter(String extraParameter, Long id) {
		CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
		CriteriaUpdate<RatedTransaction> query = criteriaBuilder.createCriteriaUpdate(RatedTransaction.class);
		Root<RatedTransaction> root = query.from(entityClass);
		query.set("parameterExtra", extraParameter);
		query.where(criteriaBuilder.equal(root.get("id"), id));
		getEntityManager().createQuery(query).executeUpdate();

	}

	public Optional<Long> getRatedTransactionCountBy(Long invoiceId, Long billingRunId, List<String> chargeCodes) {
		try{
			// The count is cast from the untyped query result. A NoResultException is logged and
			// turned into an empty Optional instead of propagating.
			return Optional.of((Long) getEntityManager().createQuery(RT_COUNT_BY_INVOICE_BILLING_RUN_AND_CHARGES_QUERY)
					.setParameter("invoiceId", invoiceId)
					.setParameter("billingRunId", billingRunId)
					.setParameter("codes", chargeCodes).getSingleResult());
		}catch(NoResultException exception) {

			log.error("Erreur lors de l'exécution de la requête : {}" , exception.getMessage());
			return Optional.empty();
		}
	}

}
