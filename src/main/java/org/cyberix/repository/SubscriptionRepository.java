/*
 * Looks up billing subscriptions with native SQL. Each query filters by billing cycle, by a
 * substring match on the offer template's cf_domaine_tension custom-field value, and by a
 * subscription date strictly before an end date. The two id-based lookups share one private
 * builder that puts together the select, joins, conditions and an optional offer-code exclusion,
 * then binds the parameters. The three-argument id lookup delegates with no exclusion.
 */
package org.cyberix.repository;

import eec.epi.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.Query;

import org.cyberix.model.billing.Subscription;

@Stateless
public class SubscriptionRepository extends EpiExtendedRepository<Subscription> {

	/**
	 * Returns full Subscription entities. The cycle id is placed into the SQL through %d, and the
	 * end date through Utils.dateToFullDate. Only the tension value is bound, wrapped in %
	 * wildcards so it matches anywhere inside the text that ->> extracts.
	 */
	public List<Subscription> findAllByBillingCycleAndDomaineTension(Long billingCycleId, String domaineTension, Date endDate) {
		String GET_BILLING_SUBSCRIPTION = "SELECT * FROM billing_subscription bs " +
		"JOIN cat_offer_template ot ON ot.id = bs.offer_id " +
		"WHERE bs.billing_cycle = %d and ot.cf_values ->> 'cf_domaine_tension' LIKE :domaineTension " +
		"and bs.subscription_date < '" + Utils.dateToFullDate(endDate) + "';";

		String query = String.format(GET_BILLING_SUBSCRIPTION, billingCycleId);
		List<Subscription> result = getEntityManager().createNativeQuery(query, Subscription.class)
		.setParameter("domaineTension", "%" + domaineTension + "%")
		.getResultList();
		return result;
	}

	/**
	 * A null excludedOfferCode leaves the offer-code condition out of the SQL entirely.
	 */
	public List<Long> findAllIdsByBillingCycleAndDomaineTension(Long billingCycleId, String domaineTension, Date endDate) {
		return findAllIdsByBillingCycleAndDomaineTension(billingCycleId, domaineTension, endDate, null);
	}

	public List<Long> findAllIdsByBillingCycleAndDomaineTension(Long billingCycleId, String domaineTension, Date endDate, String excludedOfferCode) {
		List<?> results = createBillingCycleAndDomaineTensionQuery(
				"SELECT bs.id FROM billing_subscription bs ",
				"",
				billingCycleId,
				domaineTension,
				endDate,
				excludedOfferCode)
				.getResultList();
		// A native scalar query yields the driver's numeric type, so each value is read through
		// Number and turned into a long.
		List<Long> subscriptionIds = new ArrayList<>(results.size());
		for (Object result : results) {
			subscriptionIds.add(((Number) result).longValue());
		}
		return subscriptionIds;
	}

	/**
	 * Each row holds subscription id, subscription_date and acces_user_id. The LEFT JOIN keeps
	 * subscriptions with no medina_access row, giving a null third column. A subscription with
	 * several access rows appears once per row.
	 */
	public List<Object[]> findIdsDatesAndPdsByBillingCycleAndDomaineTension(
			Long billingCycleId,
			String domaineTension,
			Date endDate,
			String excludedOfferCode) {
		List<Object[]> rows = createBillingCycleAndDomaineTensionQuery(
				"SELECT bs.id, bs.subscription_date, ma.acces_user_id FROM billing_subscription bs ",
				"LEFT JOIN medina_access ma ON ma.subscription_id = bs.id ",
				billingCycleId,
				domaineTension,
				endDate,
				excludedOfferCode)
				.getResultList();
		return rows;
	}

	/**
	 * The select must name billing_subscription with alias bs and end with a space, and
	 * additionalJoin must be empty or end with a space, because the fragments are joined with no
	 * separator.
	 */
	private Query createBillingCycleAndDomaineTensionQuery(
			String select,
			String additionalJoin,
			Long billingCycleId,
			String domaineTension,
			Date endDate,
			String excludedOfferCode) {
		Query query = getEntityManager()
				.createNativeQuery(
						select +
								"JOIN cat_offer_template ot ON ot.id = bs.offer_id " +
								additionalJoin +
								"WHERE bs.billing_cycle = :billingCycleId "
								+ "AND ot.cf_values ->> 'cf_domaine_tension' LIKE :domaineTension "
								+ "AND bs.subscription_date < CAST(:endDate AS timestamp)"
								+ (excludedOfferCode == null ? "" : " AND (ot.code IS NULL OR ot.code <> :excludedOfferCode)")
				)
				.setParameter("billingCycleId", billingCycleId)
				.setParameter("domaineTension", "%" + domaineTension + "%")
				.setParameter("endDate", Utils.dateToFullDate(endDate));
		// Binds the parameter only when its placeholder was added, because JPA rejects a parameter
		// name the query does not contain.
		if (excludedOfferCode != null) {
			query.setParameter("excludedOfferCode", excludedOfferCode);
		}
		return query;
	}
}
