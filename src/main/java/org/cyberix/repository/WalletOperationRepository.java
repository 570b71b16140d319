/*
 * Repository for WalletOperation with a criteria bulk update that sets parameterExtra on a single
 * row by id, and a lookup of the operation linked to a rated transaction id.
 */
package org.cyberix.repository;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Root;

import org.cyberix.model.billing.WalletOperation;

@Stateless
public class WalletOperationRepository extends EpiExtendedRepository<WalletOperation> {
	/**
	 * Runs as a bulk update directly against the database. WalletOperation instances already
	 * loaded in the persistence context are not refreshed and keep their old parameterExtra, and
	 * no entity lifecycle callbacks fire.
	 */
	public void changeExtraParameter(String extraParameter,Long id){
		CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
		CriteriaUpdate<WalletOperation> query  = criteriaBuilder.createCriteriaUpdate(WalletOperation.class);
		Root<WalletOperation> root=query.from(entityClass);
		query.set("parameterExtra",extraParameter);
		query.where(criteriaBuilder.equal(root.get("id"), id));
		getEntityManager().createQuery(query).executeUpdate();
	}

	public WalletOperation findByRTId(Long rtId) {
		CriteriaBuilder criteriaBuilder = this.getEntityManager().getCriteriaBuilder();

		CriteriaQuery<WalletOperation> query = criteriaBuilder.createQuery(WalletOperation.class);

		Root<WalletOperation> root = query.from(this.entityClass);

		query.select(root).where(criteriaBuilder.equal(root.get("ratedTransaction").get("id"), rtId));

		List<WalletOperation> result = this.getEntityManager().createQuery(query).getResultList();

		// Returns null when no operation references the rated transaction. If several do, the
		// first one in the unordered result list is returned.
		return (result != null && !result.isEmpty()) ? result.get(0) : null;
	}
}
