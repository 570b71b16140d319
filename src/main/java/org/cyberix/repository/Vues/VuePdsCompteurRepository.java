/*
 * Counts VuePdsCompteur view rows belonging to one subscription code, using a JPA criteria count
 * query.
 */
package org.cyberix.repository.Vues;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.cyberix.model.vue.VuePdsCompteur;
import org.cyberix.repository.EpiExtendedRepository;

@Stateless
public class VuePdsCompteurRepository extends EpiExtendedRepository<VuePdsCompteur> {

	/**
	 * Counts rows whose codeSubscription equals the given code. The result is 0 when nothing
	 * matches, because a count query always returns exactly one row.
	 */
	public long getNumberOFMeterBySubscription(String subscriptionCode) {
		CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();

		CriteriaQuery<Long> query = criteriaBuilder.createQuery(Long.class);

		Root<VuePdsCompteur> root = query.from(VuePdsCompteur.class);

		query.select(criteriaBuilder.count(root))
				.where(criteriaBuilder.equal(root.get("codeSubscription"), subscriptionCode));

		return getEntityManager().createQuery(query).getSingleResult();
	}
}
