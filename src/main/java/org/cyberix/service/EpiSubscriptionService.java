package org.cyberix.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Subscription;
import org.cyberix.repository.SubscriptionRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB that adds project-specific lookups to SubscriptionRepository.
 */
@Stateless
public class EpiSubscriptionService extends SubscriptionRepository {
	private static final Logger log = LoggerFactory.getLogger(EpiSubscriptionService.class);

	/** Taille maximale d'un paquet de codes passé à l'IN du lookup de contrôle d'existence. */
	private static final int CODE_BATCH_SIZE = 500;

	@SuppressWarnings("unchecked")
	public List<Subscription> getAllByBillingCycle(BillingCycle billingCycle) {
		List<Subscription> allByBillingCycle = findAllByCustomAttribute("billingCycle", billingCycle);
		// Logs the whole list at debug level.
		log.debug("DEBUG >>> Found BillingSubscriptions to invoice: {}", allByBillingCycle);
		return allByBillingCycle;
	}

	/**
	 * Renvoie le sous-ensemble des codes fournis correspondant à au moins une
	 * souscription existante, quel que soit son statut.
	 *
	 * <p>Les recherches se font en lots de {@value #CODE_BATCH_SIZE}
	 * pour borner la taille du {@code IN}.
	 *
	 * @param subscriptionCodes codes à contrôler
	 * @return codes déjà présents en base
	 */
	public Set<String> findExistingSubscriptionCodes(Collection<String> subscriptionCodes) {
		// Null or empty input returns an empty set with no query.
		if (subscriptionCodes == null || subscriptionCodes.isEmpty()) {
			return Collections.emptySet();
		}
		// The input is copied into a list so it can be sliced. For example, 1200 codes give three
		// queries of 500, 500 and 200. Duplicate codes in the input collapse in the returned set.
		List<String> codes = new ArrayList<>(subscriptionCodes);
		Set<String> existingCodes = new HashSet<>();
		for (int fromIndex = 0; fromIndex < codes.size(); fromIndex += CODE_BATCH_SIZE) {
			List<String> batch = codes.subList(fromIndex, Math.min(fromIndex + CODE_BATCH_SIZE, codes.size()));
			existingCodes.addAll(getEntityManager()
					.createQuery("select distinct s.code from Subscription s where s.code in :codes", String.class)
					.setParameter("codes", batch)
					.getResultList());
		}
		return existingCodes;
	}
}
