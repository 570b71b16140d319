/*
 * Looks up Perte rows by the puissanceTransformateur attribute, either by exact value or by the
 * closest value strictly below or above a given power. Both public nearest-value methods delegate
 * to one private criteria query that differs only in comparison direction and sort order.
 */
package org.cyberix.repository;

import java.util.Optional;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.cyberix.model.Perte;

@Stateless
public class PerteRepository extends EpiExtendedRepository<Perte> {

	
	public Optional<Perte> findByPuissanceTransfo(long puissanceTransformateur) {
		return findByCustomAttribute("puissanceTransformateur", puissanceTransformateur);
	}


	public Perte findNearestPerteByPuissanceTransfoSmallest(long puissanceTransformateur) {
		return findNearestPerteByPuissanceTransfo(puissanceTransformateur, true);
	}


	public Perte findNearestPerteByPuissanceTransfoLargest(long puissanceTransformateur) {
		return findNearestPerteByPuissanceTransfo(puissanceTransformateur, false);
	}


	/**
	 * Example: with stored powers 100, 160 and 250 and an input of 200, the smaller branch keeps
	 * 100 and 160 sorted descending and yields 160, while the larger branch keeps only 250. A row
	 * exactly equal to 200 is never returned.
	 */
	private Perte findNearestPerteByPuissanceTransfo(long puissanceTransformateur, boolean isSmaller) {
		CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		CriteriaQuery<Perte> query = cb.createQuery(Perte.class);

		Root<Perte> root = query.from(Perte.class);
		Predicate condition = isSmaller
				? cb.lessThan(root.get("puissanceTransformateur"), puissanceTransformateur)
				: cb.greaterThan(root.get("puissanceTransformateur"), puissanceTransformateur);
		Order order = isSmaller
				? cb.desc(root.get("puissanceTransformateur"))
				: cb.asc(root.get("puissanceTransformateur"));

		query.select(root).where(condition).orderBy(order);

		// getSingleResult throws NoResultException when no row lies on the requested side, for
		// example when asking below the smallest stored power.
		return getEntityManager().createQuery(query).setMaxResults(1).getSingleResult();
	}

}
