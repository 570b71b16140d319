package org.cyberix.service;

import eec.epi.Utils;
import eec.epi.dto.contrat.ProductSubscriptionDto;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.cyberix.api.account.AccessApi;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.AccessDto;
import org.cyberix.api.dto.billing.ActivateServicesRequestDto;
import org.cyberix.api.dto.billing.ServiceToActivateDto;
import org.cyberix.api.dto.billing.ServicesToActivateDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionRequestDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionServicesRequestDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.api.security.Interceptor.SecuredBusinessEntityMethodInterceptor;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.mapper.ProductMapper;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.cpq.Product;
import org.cyberix.service.billing.impl.RecurringRatingService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB; every public call passes through SecuredBusinessEntityMethodInterceptor before
 * reaching the method.
 */
@Stateless
@Interceptors({ SecuredBusinessEntityMethodInterceptor.class })
public class EpiSubscriptionApi {

	@Inject
	private AccessApi accessApi;
	@Inject
	SubscriptionApi subscriptionApi;
	@Inject
	ServiceInstanceService serviceInstanceService;
	@Inject
	private RecurringRatingService recurringRatingService;

	/**
	 * Date de début de tarification retenue pour les services importés :
	 * le 01/12/2023 à minuit.
	 */
	private static final LocalDate RECURRING_RATING_START = LocalDate.of(2023, 12, 1);
	
	protected static Logger log = LoggerFactory.getLogger(EpiSubscriptionApi.class);
	
	/**
	 * Create a new subscription and attach validated products to it
	 * @param postData contains subscription details and a list of validated products (as a part of a bundle)
	 * @throws CyberixApiException a cyberix api exception
	 */
    @Transactional
    public Subscription subscribeAndInstantiateProducts(SubscriptionAndProductsToInstantiateDto postData) {
    	// The subscription must exist first, because createAccess binds each access to its code
    	// and the products are processed against the returned entity.
    	Subscription subscription = subscriptionApi.create(postData);
    	createAccess(postData);
    	
    	// A null or empty product list creates the subscription and its accesses only.
    	if (!StringUtils.isBlank(postData.getProductToInstantiateDto())) {
    		List<ProductToInstantiateDto> products = postData.getProductToInstantiateDto();
    		if (products != null && !products.isEmpty()) {
	    		for(ProductToInstantiateDto productDto : products) {
	    			subscriptionApi.processProduct(subscription, productDto);
	    		}
    		}
    	}
    	
    	return subscription;
    }
    
    /**
     * Update an existing subscription
	 * @param postData contains subscription details and a list of validated products (as a part of a bundle)
	 * @throws CyberixApiException a cyberix api exception
     */
    @Transactional
    public Subscription updateSubscription(SubscriptionAndProductsToInstantiateDto postData) {
    	return subscriptionApi.update(postData);
    }
          
    @Transactional
    public void createAccess(SubscriptionDto subscriptionDto) {
		// Accesses with a blank code are skipped with a warning. One access naming a different
		// subscription aborts the whole call.
		if(subscriptionDto.getAccesses() != null) {
	        for(AccessDto accessDto : subscriptionDto.getAccesses().getAccess()) {
				if(StringUtils.isBlank(accessDto.getCode())) {
					log.warn("Code d'accès absent : {}", accessDto);
					continue;
				}
				// The comparison ignores case. An access with no subscription is accepted and gets
				// the parent code.
				if (!StringUtils.isBlank(accessDto.getSubscription()) && !accessDto.getSubscription().equalsIgnoreCase(subscriptionDto.getCode())) {
					throw new CyberixApiException("La souscription du point d'accès " + accessDto.getSubscription() + " ne correspond pas à la souscription parente " + subscriptionDto.getCode());
				}
				accessDto.setSubscription(subscriptionDto.getCode());
				// The access validity always follows the parent subscription's validity date.
				accessDto.setSubscriptionValidity(subscriptionDto.getValidityDate());
				accessApi.createOrUpdatePartial(accessDto);
			}
		}
	}


    @Transactional
    public void activateServicesFromProductList(List<Product> products, Subscription subscription, String terminationDate) {
        // Every product becomes one service DTO with the same termination date, and all of them
        // are activated in a single request.
        List<ServiceToActivateDto> serviceToActivateDtoListFromProducts =
                products.stream()
                        .map(p -> ProductMapper.INSTANCE.toServiceToActivateDtoFromProduct(p, subscription, terminationDate))
                        .collect(Collectors.toList());
        activateServices(serviceToActivateDtoListFromProducts, subscription);
    }

    public void activateService(ProductSubscriptionDto productSubscriptionDto,
                                Subscription subscription,
                                Date subscriptionEndDate) {
        ServiceToActivateDto serviceToActivateAndTerminateDto =
                ProductMapper.INSTANCE.toServiceToActivateDtoFromProductSubscriptionDto(productSubscriptionDto, subscription);
        Date productEndDate = serviceToActivateAndTerminateDto.getRateUntilDate();
        // The rate-until date is capped at the subscription end. A product end that is missing or
        // later than the subscription end is replaced by the subscription end.
        if (subscriptionEndDate != null && (productEndDate == null || subscriptionEndDate.before(productEndDate))) {
            serviceToActivateAndTerminateDto.setRateUntilDate(subscriptionEndDate);
        }
        activateServices(Collections.singletonList(serviceToActivateAndTerminateDto), subscription);
        // This runs after activation, and only writes when the mapper copied both the id and
        // amountPS into the DTO.
        persistAmountPS(serviceToActivateAndTerminateDto);
    }

    /**
     * Persist the amountPS of the activated service IF AND ONLY IF id and amountPS have been copied to the DTO.
     * @param serviceToActivateDto contains amountPS and id
     */
    private void persistAmountPS(ServiceToActivateDto serviceToActivateDto) {
        if (serviceToActivateDto.getId() == null || serviceToActivateDto.getAmountPS() == null) {
            return;
        }
        ServiceInstance serviceInstance = serviceInstanceService.findById(serviceToActivateDto.getId());
        if (serviceInstance != null) {
            serviceInstance.setAmountPS(serviceToActivateDto.getAmountPS());
            serviceInstanceService.update(serviceInstance);
        }
    }

    /**
     * Activate products' mapped services on a given subscription
     * @param serviceToActivateDtoListFromProducts services mapped from the products
     * @param subscription the subscription on which the services will be activated
     */

    private void activateServices(List<ServiceToActivateDto> serviceToActivateDtoListFromProducts,
                                  Subscription subscription) {
        // Every DTO must resolve to an existing service instance. One missing instance throws
        // before the activation request is sent.
        for (ServiceToActivateDto serviceDto : serviceToActivateDtoListFromProducts) {
            prepareRecurringChargesForImport(serviceDto);
        }
        ServicesToActivateDto servicesToActivateDto = new ServicesToActivateDto();
        servicesToActivateDto.setService(serviceToActivateDtoListFromProducts);
        ActivateServicesRequestDto activateServicesRequestDto = new ActivateServicesRequestDto();
        activateServicesRequestDto.setSubscription(subscription.getCode());
        activateServicesRequestDto.setServicesToActivateDto(servicesToActivateDto);
        subscriptionApi.activateServices(activateServicesRequestDto);
    }

    /**
     * Prépare les charges récurrentes du service instancié correspondant au produit importé
     */
    private void prepareRecurringChargesForImport(ServiceToActivateDto serviceDto) {
        ServiceInstance service = serviceDto.getId() == null
                ? null
                : serviceInstanceService.findById(serviceDto.getId());
        if (service == null) {
            throw new CyberixApiException("Service instancié introuvable pour le produit importé " + serviceDto.getCode());
        }
        // Charges applied in advance get the rating start itself as their next charge date. Other
        // charges get the end of the recurring period that contains the rating start.
        prepareRecurringChargesForImport(service, serviceDto, (charge, start) -> recurringRatingService.isApplyInAdvance(charge)
                ? start
                : recurringRatingService.getRecurringPeriodEndDate(charge, start));
    }

    /**
     * Traitements uniquement liés aux services importés
     */
    static void prepareRecurringChargesForImport(ServiceInstance service,
                                                 ServiceToActivateDto serviceDto,
                                                 BiFunction<RecurringChargeInstance, Date, Date> nextChargeDateResolver) {
        // Dates de fin reprises du DTO
        service.setRateUntilDate(serviceDto.getRateUntilDate());
        // Both end dates are copied as they are, so a null in the DTO clears the value on the
        // service.
        service.setSubscribedTillDate(serviceDto.getSubscribedTillDate());
        // Les chargements d'origine import sont positionnés à partir de la date du début de tarification
        Date ratingStart = Date.from(RECURRING_RATING_START.atStartOfDay(Utils.ZONE).toInstant());

        // The delivery date takes precedence over the subscription date as the service start.
        Date serviceStart = service.getDeliveryDate() != null ? service.getDeliveryDate() : serviceDto.getSubscriptionDate();
        // Seules les charges jamais chargées d'un service démarré avant la date de début de tarification sont avancées
        for (RecurringChargeInstance charge : service.getRecurringChargeInstances()) {
            // A charge that already has a chargedToDate is left untouched, so running the import
            // again does not move charges that were already rated.
            if (serviceStart == null || !serviceStart.before(ratingStart) || charge.getChargedToDate() != null) {
                continue;
            }
            // The charge keeps the real service start as its subscription date, while its charge
            // dates are advanced to the rating start.
            charge.setSubscriptionDate(serviceStart);
			Date nextChargeDate = nextChargeDateResolver.apply(charge, ratingStart);
			// One charge with no period after the rating start aborts the whole service
			// preparation.
			if (nextChargeDate == null) {
				throw new CyberixApiException("Aucune période récurrente après la date de coupure d'import pour la charge "
						+ charge.getCode());
			}
			charge.advanceChargeDates(ratingStart, nextChargeDate, ratingStart);
        }                
    }
    
    public void terminateService(ProductSubscriptionDto productSubscriptionDto,
                                 Subscription subscription) {
        TerminateSubscriptionServicesRequestDto terminateSubscriptionServicesRequestDto =
                ProductMapper.INSTANCE.toTerminateSubscriptionServicesRequestDtoFromProductSubscriptionDto(productSubscriptionDto, subscription);
        subscriptionApi.terminateServices(terminateSubscriptionServicesRequestDto);
        // This uses the service ids carried by the termination request, and runs after the
        // services have been terminated.
        persistSubscribedTillDate(terminateSubscriptionServicesRequestDto.getServiceIds(),
				productSubscriptionDto.getEndDate());
    }
    
    private void persistSubscribedTillDate(List<Long> serviceIds, Date endDate) {
    	// A null end date or no ids writes nothing. Null ids are skipped, and an instance is
    	// updated only when its date actually differs.
    	if(endDate == null) {
    		return;
    	}
    	if(serviceIds == null || serviceIds.isEmpty()) {
    		return;
    	}
    	for(Long serviceId : serviceIds) {
    		if(serviceId == null) {
    			continue;
    		}
    		 ServiceInstance serviceInstance = serviceInstanceService.findById(serviceId);
    		 if(serviceInstance != null && !endDate.equals(serviceInstance.getSubscribedTillDate())) {
    			 serviceInstance.setSubscribedTillDate(endDate);
    			 serviceInstanceService.update(serviceInstance);
    		 }
    	}
	}


    /**
     * Termine une souscription à une date donnée
     * @param terminateSubscriptionRequestDto
     * @throws CyberixApiException a cyberix api exception
     */
    @Transactional
    public void terminateSubscription(TerminateSubscriptionRequestDto terminateSubscriptionRequestDto) {
    	// The standard termination runs first. Recurring operations from the termination date
    	// onwards are then cancelled in the same transaction.
    	subscriptionApi.terminateSubscription(terminateSubscriptionRequestDto, null);
    	cancelRecurringChargesAfterTermination(terminateSubscriptionRequestDto.getSubscriptionCode(),
    			terminateSubscriptionRequestDto.getTerminationDate());
    }
    
    /**
     * @param subscriptionCode code de la souscription en cours de résiliation
     * @param terminationDate date de résiliation au-delà de laquelle aucun prélèvement récurrent ne doit subsister
     */
	private void cancelRecurringChargesAfterTermination(String subscriptionCode, Date terminationDate) {
		// A blank code or a null date falls back to the standard termination alone.
		if(StringUtils.isBlank(subscriptionCode) || terminationDate == null) {
			return;
		}
		EntityManager em = serviceInstanceService.getEntityManager();
		List<Long> recurringChargeInstanceIds = em.createQuery(
						"SELECT rci.id FROM RecurringChargeInstance rci WHERE rci.subscription.code = :code",
						Long.class)
				.setParameter("code", subscriptionCode)
				.getResultList();
		// Returning early avoids binding an empty list to the IN clause of the next query.
		if(recurringChargeInstanceIds.isEmpty()) {
			return;
		}
		// On cible les opérations récurrentes de la souscription débutant à partir de la date de résiliation,
        // encore open ou treated, sans transaction notée ou avec une transaction notée encore ouverte.
		List<Long> woIds = em.createQuery(
						"SELECT wo.id FROM WalletOperation wo LEFT JOIN wo.ratedTransaction rt " +
								"WHERE wo.subscription.code = :code " +
								"AND wo.chargeInstance.id IN :recIds " +
								"AND wo.startDate >= :terminationDate " +
								"AND wo.status IN :openStatuses " +
								"AND (rt IS NULL OR rt.status = :rtOpen)",
						Long.class)
				.setParameter("code", subscriptionCode)
				.setParameter("recIds", recurringChargeInstanceIds)
				.setParameter("terminationDate", terminationDate)
				.setParameter("openStatuses", Arrays.asList(WalletOperationStatusEnum.OPEN, WalletOperationStatusEnum.TREATED))
				.setParameter("rtOpen", RatedTransactionStatusEnum.OPEN)
				.getResultList();
		if(woIds.isEmpty()) {
			return;
		}
		// One timestamp is shared by the three updates, so the invoice lines, rated transactions
		// and operations of one termination carry the same cancel time.
		Date now = new Date();
		// Annulation des lignes de facture, puis des transactions notées, puis des opérations de portefeuille
		em.createNamedQuery("InvoiceLine.cancelInvoiceLineByWoIds").setParameter("now", now).setParameter("woIds", woIds).executeUpdate();
		em.createNamedQuery("RatedTransaction.cancelByWOIds").setParameter("now", now).setParameter("woIds", woIds).executeUpdate();
		em.createNamedQuery("WalletOperation.setStatusToCanceledById").setParameter("now", now).setParameter("woIds", woIds).executeUpdate();
		log.info("Résiliation de l'abonnement {} : {} WalletOperation(s) récurrente(s) postérieure(s) au {} annulée(s)",
				subscriptionCode, woIds.size(), terminationDate);
	}
}
