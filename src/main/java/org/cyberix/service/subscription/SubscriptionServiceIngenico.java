package org.cyberix.service.subscription;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.json.Json;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.tika.utils.StringUtils;
import org.cyberix.api.exception.InvalidParameterException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.dto.Constantes;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

/**
 * Stateless helper for subscriptions that combines native SQL lookups with custom-field based
 * duration and price rules.
 */
@Stateless
public class SubscriptionServiceIngenico extends PersistenceService<Subscription> {

	@Inject
	private SubscriptionService subscriptionService;
	@Inject
	private WalletOperationServiceIngenico walletOperationServiceIngenico;
	@Inject
	private TerminalService terminalService;

	private final static String FIND_SELF_SUBSCRIPTION = "SELECT bs.id FROM billing_subscription bs JOIN billing_service_instance bsi on bsi.subscription_id = bs.id WHERE bsi.code = 'PR_SELF_DECLARATION' ";

	/**
	 * The doubled colons escape the PostgreSQL "::" casts so the JPA provider does not read them
	 * as named parameters. to_char(..., 'MONTH') pads the month name with blanks, so it is trimmed
	 * before comparing with the calendar month.
	 */
	private final static String FIND_SLM_SERVICE = "SELECT DISTINCT bsi.id  FROM billing_billing_run bbr  JOIN billing_invoice bi on bbr.id=bi.billing_run_id  JOIN billing_invoice_line bil on bil.invoice_id=bi.id  JOIN billing_rated_transaction brt on brt.invoice_line_id=bil.id  JOIN billing_subscription bs on brt.subscription_id =bs.id  JOIN billing_service_instance bsi on bsi.subscription_id = bs.id  JOIN billing_cycle bc on bc.id = bs.billing_cycle  JOIN cat_calendar cc on cc.id = bc.calendar  JOIN cat_calendar_days ccd on ccd.calendar_id = cc.id JOIN cat_day_in_year cdiy on cdiy.id = ccd.day_id WHERE bsi.code = 'PR_SLM_SERVER' AND bbr.process_date\\:\\:date = :formatedDate\\:\\:date AND cdiy.month = trim(to_char(bbr.process_date\\:\\:date, 'MONTH'))";

	/**
	 * Subscriptions whose PR_SLM_SERVER service instance has a quantity other than zero.
	 */
	private final static String FIND_SLM_SUBSCRIPTION = "SELECT bs.id FROM billing_subscription bs JOIN billing_service_instance bsi on bsi.subscription_id = bs.id WHERE bsi.code = 'PR_SLM_SERVER' AND bsi.quantity != 0";

	private final static String FIND_SUBSCRIPTION_BY_INVOICE = "SELECT DISTINCT bs.id\n"
												+ "FROM billing_subscription bs\n"
												+ "JOIN billing_rated_transaction brt ON bs.id= brt.subscription_id\n"
												+ "JOIN billing_invoice bi ON bi.id=brt.invoice_id\n"
												+ "WHERE bi.id = ";

	/**
	 * Returns the ids of subscriptions having a PR_SELF_DECLARATION service instance. A
	 * subscription with several such instances is listed once per instance.
	 */
	public List<Long> findSelfSubscription() {
		try {
			Query query = getEntityManager().createNativeQuery(FIND_SELF_SUBSCRIPTION);
			// The cast expects the native query to return the id column as BigInteger.
			return (List<Long>) query.getResultList().stream().map(id -> ((BigInteger) id).longValue())
					.collect(Collectors.toList());
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Returns the ids of the subscriptions whose PR_SLM_SERVER quantity is to be reset to zero.
	 */
	public List<Long> findSLMSubscriptionForReset() {
		try {
			return (List<Long>) getEntityManager().createNativeQuery(FIND_SLM_SUBSCRIPTION).getResultList().stream()
					.map(id -> ((BigInteger) id).longValue()).collect(Collectors.toList());
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns distinct PR_SLM_SERVER service instance ids invoiced by billing runs processed on
	 * the given day. Only billing cycles whose calendar has a day in that run's month are kept.
	 */
	public List<Long> findSLMService(Date customDate) {
		try {
			String formattedDate = DateUtils.formatDateWithPattern(customDate, "yyyy-MM-dd");
			Query query = getEntityManager().createNativeQuery(FIND_SLM_SERVICE).setParameter("formatedDate", formattedDate);
			return (List<Long>) query.getResultList().stream().map(id -> ((BigInteger) id).longValue())
					.collect(Collectors.toList());
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}

    /**
     * Each tracker name becomes one jsonb containment test, and the tests are OR-ed together and
     * AND-ed with the external reference test. Any failure gives null: no row, several rows, or an
     * empty tracker list, which leaves an empty OR group.
     */
    public String findSubscriptionCodeByTrackerNameAndExternalReference(List<String> trackerNameList, String externalReference) {
        try {
        	ArrayList<String> queryTrackerName = new ArrayList<>();
        	for(String trackerName : trackerNameList) {
        		// quotes doubled so the JSON stays inside the SQL string literal
        		queryTrackerName.add(" (cf_values -> 'CF_SUB_TRACKER_NAME' @> '["+Json.createObjectBuilder().add("string", trackerName).build().toString().replace("'", "''")+"]' ) ");
        	}
        	return (String) getEntityManager().createNativeQuery(
            		"SELECT bs.code FROM billing_subscription bs " + 
        			" where (cf_values -> 'CF_SUB_EXTERNAL_REFERENCE' @> '["+Json.createObjectBuilder().add("string", externalReference).build().toString().replace("'", "''")+"]' ) "
        					+ "and ( "+String.join(" or ", queryTrackerName)+" )").getSingleResult();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * get the list of admissible subscription ids for terminal increment scenario
     * subscriptions need to be "alive" on the product period
     * @param selfSubscriptionIdList
     * @return
     */
    public List<Long> getAdmissibleSubscriptionId(List<Long> selfSubscriptionIdList) {
    	List<Long> admissibleIds = new ArrayList<>();
    	for(Long subscriptionId : selfSubscriptionIdList) {
    		Subscription subscription = subscriptionService.findById(subscriptionId);
    		WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);
    		Terminal terminal = terminalService.findFirstActiveBySubscription(subscription);
    		// A subscription is admissible only when its active terminal's last active period
    		// equals the start date of its latest wallet operation. No active terminal, or no wallet
    		// operation yet, means not admissible.
    		if(null != terminal && null != lastWo && terminal.getLastActivePeriod().equals(lastWo.getStartDate())) {
    			admissibleIds.add(subscriptionId);
    		} else {
    			log.info("subscription {} not admissible for terminal increment", subscription.getCode());
    		}
    	}
    	return admissibleIds;
    }
    
    /**
     * Get the contract duration custom field of a subscription
     * @param subscription Subscription
     * @return String CF
     */
    public String getSubscriptionContractDuration(Subscription subscription) {
        return (String) customFieldInstanceService.getCFValue(subscription, "CF_CONTRACT_DURATION");
    }
    
    /**
     * Get contract duration of a subscription in months 
     * @param subscription Subscription
     * @return Integer of the duration in months, 0 if not relevant
     * @throws IngenicoBusinessException
     */
    public int getSubscriptionContractDurationMonth(Subscription subscription) throws IngenicoBusinessException {
    	if(subscription == null) {
    		throw new InvalidParameterException("subscription", null);
    	}
	   	String contractDurationMonthString = getSubscriptionContractDuration(subscription);
	   	int contractDurationMonth = 0; 
	   	if(!StringUtils.isBlank(contractDurationMonthString)) {
	   		// Letters and whitespace are stripped, so "M36" or "36 months" give 36 and "M00" gives
	   		// 0. Anything left that is not an optional minus and digits, such as "12.5", leaves
	   		// the result at 0.
	   		contractDurationMonthString = contractDurationMonthString.replaceAll("[\\p{L}\\s]",""); 
	   		if (contractDurationMonthString.matches("-?\\d+")) {
	   			contractDurationMonth = Integer.parseInt(contractDurationMonthString); 
			}
	   	}
		return contractDurationMonth;
    }
    
    /**
     * Check if subscription is leased with expired duration prepayment
     * @param subscription
     * @param eventDate
     * @return true = payment is finished 
     */
    public boolean isLeasingPayed(Subscription subscription, Date eventDate) {
    	String duration = getSubscriptionContractDuration(subscription);
    	Long durationM = getMonthsFromDuration(duration);
    	// With no usable duration, including "M00", the leasing is treated as not paid.
    	if (durationM == null) {
    		return false;
    	}
    	Date subscriptionDate = subscription.getSubscriptionDate();
    	// MONTHS here is the estimated month of 2,629,746 seconds, not a calendar month. For
    	// example, 12 months adds 31,556,952 seconds (365.2425 days). The end must be strictly
    	// before the event date to count as paid.
    	return subscriptionDate.toInstant()
    			.plus(durationM * ChronoUnit.MONTHS.getDuration().getSeconds(), ChronoUnit.SECONDS)
    			.isBefore(eventDate.toInstant());
    }
    
    /**
     * Get Months as Long from duration as string
     * @param duration
     * @return null if M00 or invalid
     */
    public Long getMonthsFromDuration(String duration) {
    	// Only an upper-case M is removed, and only after trimming. "M36" gives 36, but "M 36" and
    	// "m36" give null. "00" with no M gives 0, not null.
    	if (duration == null || duration.isBlank()) {
    		return null;
    	} 
    	duration = duration.trim();
    	if (duration.equalsIgnoreCase("M00")) {
    		return null;
    	} else {
    		// we remove the M
    	  if (duration.contains("M")) {
	   		duration = duration.replaceAll("M", "");
	   	  }
       	  try {
       		  return Long.valueOf(duration);
       	  } catch (NumberFormatException e) {
         		return null;
          }
    	}
    }
    
    /**
     * Get Months as int from startDate of the subscription until today in months using subscription date
     * @param subscription Subscription
     * @return Number of elapsed months as int
     * @throws IngenicoBusinessException 
     */
    public int getSubscriptionMonthsAge(Subscription subscription) throws IngenicoBusinessException {
    	if(subscription == null) {
    		throw new InvalidParameterException("subscription", null);
    	}
	    Date subscriptionDate = subscription.getSubscriptionDate();
        LocalDateTime subscriptionDateLocal = DateUtils.getEndDateOfPeriod(DateUtils.toLocalDateTime(subscriptionDate));
        LocalDateTime today = DateUtils.getEndDateOfPeriod(DateUtils.toLocalDateTime(new Date()));
        
        log.debug("subscriptionDateLocal {} today {}", subscriptionDateLocal, today);
        // +1 to avoid getting zero if subscription is still present on its first month age
    	return Math.max(0,DateUtils.getMonthBetween(subscriptionDateLocal,today)+1);
    }
    
    /**
     * Find subscription by its invoice
     * @param invoice
     * @return subscriptionId
     */
    public BigInteger findByInvoice(Invoice invoice) {
		try {
			Query query = getEntityManager().createNativeQuery(FIND_SUBSCRIPTION_BY_INVOICE + invoice.getId());
			// Returns null when no rated transaction links the invoice to a subscription.
			return (BigInteger) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}
    
    /**
     * Is subscription on its first duration period, compare startDate and contract duration
     * @param subscription Subscription
     * @return Boolean 
     * @throws IngenicoBusinessException
     */
    public boolean isSubscriptionOnTier1(Subscription subscription) throws IngenicoBusinessException {
    	if(subscription == null) {
    		throw new InvalidParameterException("subscription", null);
    	}
    	int contractDurationMonth = getSubscriptionContractDurationMonth(subscription);
    	int subscriptionMonthLifetime = getSubscriptionMonthsAge(subscription);
	   	// Example: with a 36-month contract, age 35 is tier 1 and age 36 is not. A missing or
	   	// unparsable duration gives 0, so the result is always false.
	   	return (subscriptionMonthLifetime < contractDurationMonth);
    }
    
    public Long getSubscriptionDefaultDuration() {
    	// The property overrides the constant. A non-numeric value makes Long.valueOf throw
    	// NumberFormatException.
    	return Long.valueOf(ParamBeanFactory.getAppScopeInstance().getProperty("ing_subscription_default_duration", Constantes.SUBSCRIPTION_DEFAULT_DURATION_VALUE.toString()));
    }
    
    
    /**
     * Get subscription remaining duration from CF, contract duration or default else
     * @param subscription
     * @return the remaining duration of the subscription
     * @throws IngenicoBusinessException 
     */
    public Long getSubscriptionRemainingDurationElseDefault(Subscription subscription) throws IngenicoBusinessException {
    	if(subscription == null) {
    		throw new InvalidParameterException("subscription", null);
    	}
		Double remainingDuration = (Double) customFieldInstanceService.getCFValue(subscription,
				"CF_REMAINING_DURATION");
		log.debug("subscription {} CF_REMAINING_DURATION {}", subscription.getId(), remainingDuration);
		// Priority is a non-zero CF_REMAINING_DURATION, then a parsable contract duration, then
		// the default duration. A remaining duration of 0 counts as absent, and fractions are
		// truncated, so 11.7 gives 11.
		if (remainingDuration != null && !(remainingDuration.equals(0D))) {
			return remainingDuration.longValue();
		} else {
			String contractDuration = getSubscriptionContractDuration(subscription);
			if (!StringUtils.isBlank(contractDuration)) {
				log.debug("subscription {} contractDuration {}", subscription.getId(), contractDuration);
				Long duration = getMonthsFromDuration(contractDuration);
				if (duration != null) {
					return duration;
				}
			}
			Long duration = getSubscriptionDefaultDuration();
			log.debug("subscription {} global {}", subscription.getId(), duration);
			return duration;
		}
    }

    /**
     * Get unit price of a service instance from its ZA01 or ZB01 price attribute, 0 if none
     * @param subscription
     * @param serviceInstance
     * @return
     */
	public Double getServiceInstanceUnitPriceFromSubscription(Subscription subscription, ServiceInstance serviceInstance) {
		double unitPrice = 0D;
    	// The price mapping is keyed by offer code, then by service template code. A service not
    	// in the mapping, or a listed attribute missing from the instance, gives a price of 0.
    	if(Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.containsKey(subscription.getOffer().getCode())
    			&& 
    			Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(subscription.getOffer().getCode()).containsKey(serviceInstance.getServiceTemplate().getCode())
    			)
    	{
    		// get corresponding attributes list
    		String[] attributesList = Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(subscription.getOffer().getCode()).get(serviceInstance.getServiceTemplate().getCode());
    		// get the price of the product, priority is ZA01 then ZB01
    		if(Arrays.asList(attributesList).contains("ZA01"))
    		{
    			Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances().stream()
    					.filter(qt -> qt.getAttribute().getCode().equals("ZA01")).findFirst();
    			unitPrice = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0d;
    			
    		} else if(Arrays.asList(attributesList).contains("ZB01")) {
    			Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances().stream()
    					.filter(qt -> qt.getAttribute().getCode().equals("ZB01")).findFirst();
    			unitPrice = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0d;
    		}
    	}
    	log.debug("unitAmount {}", unitPrice);
		return unitPrice;
	}

	/**
	 * Get unit price of a service instance from its price attribute of the given code, 0 if none
	 * @param serviceInstance
	 * @param attributeCode e.g. ZA01
	 * @return
	 */
	public Double getServiceInstanceUnitPriceFromAttribute(ServiceInstance serviceInstance, String attributeCode) {
		if (serviceInstance == null || StringUtils.isBlank(attributeCode)) {
			return 0D;
		}
		return serviceInstance.getAttributeInstances().stream().filter(ai -> attributeCode.equals(ai.getAttribute().getCode()))
				.map(AttributeInstance::getDoubleValue).findFirst().orElse(0D);
	}

	/**
	 * Get initial remaining amount of a subscription: initial quantity x unit price x default duration for each active service instance
	 * @param subscription Subscription
	 * @return
	 */
	public Double getSubscriptionInitialRemainingAmount(Subscription subscription) {
		double initialAmount = 0D;
		Long duration = getSubscriptionDefaultDuration();
		// Only ACTIVE service instances contribute to the amount.
		for(ServiceInstance serviceInstance : subscription.getServiceInstances()
				.stream().filter(si -> si.getStatus().equals(InstanceStatusEnum.ACTIVE)).collect(Collectors.toList())) {
			
			Long initalQty = (Long) customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY");
			log.debug("{} {}", "CF_SI_INITIAL_QUANTITY", initalQty);
			
			// CF_SI_INITIAL_QUANTITY takes precedence over the live quantity; its value is cast to
			// Long.
			if(initalQty == null) {
				initalQty = serviceInstance.getQuantity().longValue();
				log.debug("{} {}", "serviceInstance.getQuantity()", initalQty);
			}
			//compute unit price from attribute ZA01 or else ZB01
			
			    double unitPrice = 0D;
		    	if(Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.containsKey(subscription.getOffer().getCode())
		    			&& 
		    			Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(subscription.getOffer().getCode()).containsKey(serviceInstance.getCode())
		    			)
		    	{
			    		// get corresponding attributes list
			    		String[] attributesList = Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(subscription.getOffer().getCode()).get(serviceInstance.getCode());
			    		// get the price of the product, priority is ZA01 then ZB01
			    		if(Arrays.asList(attributesList).contains("ZA01"))
			    		{
			    			Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances().stream()
			    					.filter(qt -> qt.getAttribute().getCode().equals("ZA01")).findFirst();
			    			unitPrice = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0d;
			    			
			    		} else if(Arrays.asList(attributesList).contains("ZB01")) {
			    			Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances().stream()
			    					.filter(qt -> qt.getAttribute().getCode().equals("ZB01")).findFirst();
			    			unitPrice = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0d;
			    		}
		    	}
			    log.debug("serviceInstance {} unitPrice {}", serviceInstance, unitPrice);
			// Example: quantity 2 at unit price 15.0 over a 36-month default duration adds 1080.0.
			initialAmount += (initalQty*unitPrice*duration);
		}
		log.debug("initialAmount {}", initialAmount);
		return initialAmount;
	}
	
}
