/*
 * Synchronises one incoming account payload into the billing model: it makes sure the billing
 * account exists, creates or updates each subscription and its service instances, sets custom
 * fields on subscriptions and service instances, registers one contract per contract code and
 * command post, then passes the payload to the automation service for enrichment. The public entry
 * point runs these steps in that fixed order and turns any IngenicoBusinessException into an
 * IngenicoBusinessApiException. Existing service instances are matched to requested products by
 * product code plus the COMMAND_POST attribute value, and that same pairing is used again later
 * when custom fields are written.
 */
package org.cyberix.api;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.tika.utils.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.account.AccountHierarchyApi;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.ActionForbiddenException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.dto.Constantes;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.automation.AutomationService;
import org.cyberix.service.billing.impl.AttributeInstanceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.contract.ContractIngService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.cpq.order.CommercialOrderService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;
import org.cyberix.service.tax.TaxCategoryService;

/**
 * Stateless EJB entry point for the automation flow; it keeps no per-call state in fields, and
 * each step works only from the payload and what it loads from the services.
 */
@Stateless
public class AutomationAPI extends BaseApi {
    private static final Logger logger = Logger.getLogger(AutomationAPI.class.getName());

    @Inject
    private SubscriptionApi subscriptionApi;
    @Inject
    private AutomationService automationService;
    @Inject
    private AccountHierarchyApi accountHierarchyApi;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private SubscriptionService subscriptionService;
    @Inject
    private SellerService sellerService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private ServiceInstanceService serviceInstanceService;
    @Inject
    private AttributeInstanceService attributeInstanceService;
    @Inject
    private RecognizeRevenueService recognizeRevenueService;
    @Inject
    private ContractIngService contractIngService;
    @Inject
    private AttributeService attributeService;
    @Inject
    private TaxCategoryService taxCategoryService;
    @Inject
    private CommercialOrderService commercialOrderService;

    /**
     * Convenience overload: passes a null subscription date, so new subscriptions get no explicit
     * date, and a null remaining duration, so CF_REMAINING_DURATION is written as null on first
     * initialisation.
     */
    public void createOrUpdateAccountHierarchyAndSubscription(AccountDTO postData) throws IngenicoBusinessApiException {
        createOrUpdateAccountHierarchyAndSubscription(postData, null, null);
    }

    /**
     * Asks the container for a fresh transaction, suspending any caller transaction, so the whole
     * account sync commits or rolls back on its own.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createOrUpdateAccountHierarchyAndSubscription(
            AccountDTO postData,
            Date subscriptionDate,
            Integer remainingDuration
    ) throws IngenicoBusinessApiException {
        // The steps run strictly in sequence; the first exception stops the remaining steps, so
        // for example contracts are not registered if a subscription update is rejected.
        try {
            createOrUpdateAccountHierarchy(postData);
            createOrUpdateSubscriptions(postData, subscriptionDate, remainingDuration);
            createContractsIfNotExists(postData);
            automationService.enrichAccountHierarchy(postData);
        } catch (IngenicoBusinessException e) {
            throw new IngenicoBusinessApiException(e.getMessage());
        }
    }

    /**
     * Create contracts if they do not exist in the system yet
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private void createContractsIfNotExists(AccountDTO postData) {
        // Holds contractCode plus commandPost keys already sent, so each distinct pair triggers
        // createIfNotExist once per call even when several services repeat it.
        Set<String> seenContractKeys = new HashSet<>();

        for (SubscriptionDTO subscriptionDTO : postData.getSubscriptions()) {
            for (ServiceDTO serviceDTO : subscriptionDTO.getServices()) {
                // A NUL separator keeps pairs such as "AB"+"C" and "A"+"BC" distinct, and null
                // parts become empty strings. Example: contract C1 with services on posts P1, P1,
                // P2 gives two calls, for C1/P1 and C1/P2.
                String contractKey = Objects.toString(subscriptionDTO.getContractCode(), "")
                        + "\0" + Objects.toString(serviceDTO.getCommandPost(), "");

                // Skip if we've already processed this contractCode + commandPost combination
                if (!seenContractKeys.add(contractKey)) {
                    continue;
                }

                ContractIngDTO contractIng = new ContractIngDTO();
                contractIng.setCode(subscriptionDTO.getContractCode());
                contractIng.setCommandPost(serviceDTO.getCommandPost());

                contractIngService.createIfNotExist(contractIng);
            }
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private void createOrUpdateAccountHierarchy(AccountDTO postData) throws IngenicoBusinessException {
        // The customer code from the mapped hierarchy doubles as the billing account code, and the
        // hierarchy's country is overwritten with the seller's trading country.
        AccountHierarchyDto accountHierarchyDto = AutomationMapper.accountDtoToHierarchyDto(postData);
        String sellerCountryCode = getSellerCountryCode(accountHierarchyDto.getSellerCode());
        accountHierarchyDto.setCountryCode(sellerCountryCode);
        String billingAccountCode = accountHierarchyDto.getCustomerCode();

        // The hierarchy is created only when no billing account with this code exists; an existing
        // hierarchy is not updated, but its billing account custom fields are still rewritten just
        // below.
        if (billingAccountService.findByCode(billingAccountCode) == null) {
            accountHierarchyApi.createOrUpdate(accountHierarchyDto);
        }
        setBillingAccountValues(billingAccountCode, postData);
        userAccountService.commit();
    }

    /**
     * Creates the subscription first, then instantiates its products on the returned entity, since
     * instantiation needs the persisted subscription.
     */
    private Subscription subscribeAndInstantiateProducts(SubscriptionAndProductsToInstantiateDto postData)
            throws CyberixApiException, BusinessException {
        Subscription subscription = subscriptionApi.create(postData);
        automationService.instantiateProducts(subscription, postData);
        return subscription;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    private void createOrUpdateSubscriptions(AccountDTO postData, Date subscriptionDate, Integer remainingDuration) throws IngenicoBusinessException {
        // The user account code built here is stamped by the mapper into every core subscription
        // DTO; checkImpossibleUpdates later compares it with the stored subscription's user
        // account.
        String userAccountCode = AutomationMapper.buildAccountCode(postData);
        List<SubscriptionDTO> subscriptionDTOS = postData.getSubscriptions();
        // Insertion-ordered map of processed subscriptions by code, handed to
        // setSubscriptionCustomFields, which reads and replaces its entries.
        Map<String, Subscription> subscriptionsByCode = new LinkedHashMap<>();
        List<SubscriptionDto> subscriptionDtoCoreList = AutomationMapper.toSubscriptionsDtoCore(postData.getSubscriptions(), userAccountCode);

        for (SubscriptionDto subscriptionDtoCore : subscriptionDtoCoreList) {
            // Offer and billing cycle are fetched here because checkImpossibleUpdates compares
            // their codes; service instances are reloaded separately with their attributes.
            Subscription subscription = subscriptionService.findByCode(
                subscriptionDtoCore.getCode(),
                Arrays.asList("serviceInstances", "offer", "billingCycle")
            );
            List<ServiceInstance> services;
           // The mapper's output is cast to SubscriptionAndProductsToInstantiateDto on both paths,
           // so it must produce that subtype or a ClassCastException follows.
           if (subscription == null) {
                subscriptionDtoCore.setSubscriptionDate(subscriptionDate);
                // New subscription path: create with products, activate as of now, then load the
                // service instances with attributes so later matching can read COMMAND_POST
                // values.
                subscription = subscribeAndInstantiateProducts((SubscriptionAndProductsToInstantiateDto) subscriptionDtoCore);

                subscriptionApi.activateSubscription(subscription.getCode(), new Date());
                services = loadServiceInstancesWithAttributes(subscription.getId());

            } else {
                // Existing subscription path: offer, billing cycle and owning user account must be
                // unchanged, otherwise the whole call fails before any product is touched.
                checkImpossibleUpdates(subscription, subscriptionDtoCore);

                List<ProductToInstantiateDto> productsToInstantiate = new ArrayList<>();
                services = loadServiceInstancesWithAttributes(subscription.getId());

                // Each requested product is paired with the first service instance of the same
                // code and COMMAND_POST value; a matched one is updated in place, an unmatched one
                // is queued for instantiation. Example: existing SI "TERM" on post P1 and requests
                // TERM/P1 and TERM/P2 give one update and one new instance.
                for (ProductToInstantiateDto productInstanceDto : ((SubscriptionAndProductsToInstantiateDto) subscriptionDtoCore).getProductToInstantiateDto()) {
                    boolean found = false;
                    for (ServiceInstance serviceInstance : services) {
                        if (checkIfSame(serviceInstance, productInstanceDto)) {
                            found = true;
                            updateIfNeeded(serviceInstance, productInstanceDto);
                            break;
                        }
                    }
                    if (!found) {
                        productsToInstantiate.add(productInstanceDto);
                    }
                }

                // Instantiation and re-activation happen only when something new was queued;
                // existing service instances are not removed even when absent from the request.
                if (!productsToInstantiate.isEmpty()) {
                    subscriptionApi.instanciateProduct(subscription.getCode(), productsToInstantiate);
                    subscriptionApi.activateSubscription(subscription.getCode(), new Date());
                    // Reload only if we actually instantiated new products
                    services = loadServiceInstancesWithAttributes(subscription.getId());
                }
            }

            // Attaching the freshly loaded instances lets setSubscriptionCustomFields and
            // setServiceInstanceCustomFields see their attribute instances.
            subscription.setServiceInstances(services);
            subscriptionsByCode.put(subscription.getCode(), subscription);
        }

        // Custom fields are set only after every subscription in the payload has been created or
        // updated.
        setSubscriptionCustomFields(subscriptionDTOS, remainingDuration, subscriptionsByCode);
    }

    /**
     * Load service instances with attribute instances and their attributes in a single query
     */
    private List<ServiceInstance> loadServiceInstancesWithAttributes(Long subscriptionId) {
        // Left join fetch keeps service instances with no attributes, and distinct removes the
        // duplicate parent rows a collection fetch join produces, one per attribute instance.
        return serviceInstanceService.getEntityManager()
            .createQuery(
                "select distinct(s) " +
                "from ServiceInstance s " +
                "left join fetch s.attributeInstances sai " +
                "left join fetch sai.attribute " +
                "where s.subscription.id = :subscriptionId",
                ServiceInstance.class
            )
            .setParameter("subscriptionId", subscriptionId)
            .getResultList();
    }

    /**
     * Three fields may not change on an existing subscription: offer, billing cycle and user
     * account; each mismatch raises an IngenicoBusinessException naming both values.
     */
    private void checkImpossibleUpdates(Subscription subscription, SubscriptionDto subscriptionDtoCore) throws IngenicoBusinessException {
        if (!subscription.getOffer().getCode().equals(subscriptionDtoCore.getOfferTemplate())) {
            throw new IngenicoBusinessException("Offer " + subscriptionDtoCore.getOfferTemplate() +
                    " is different from subscription " + subscription.getOffer().getCode());
        }

        if (!subscription.getBillingCycle().getCode().equals(subscriptionDtoCore.getBillingCycle())) {
            throw new IngenicoBusinessException("BillingCycle " + subscriptionDtoCore.getBillingCycle() +
                    " is different from subscription " + subscription.getBillingCycle().getCode());
        }

        if (!subscription.getUserAccount().getCode().equals(subscriptionDtoCore.getUserAccount())) {
            throw new IngenicoBusinessException("Subscription " + subscriptionDtoCore.getCode()
                    + " is already attached to customer with code " + subscription.getUserAccount().getCode());
        }

    }

    /**
     * Check if service instance and product instance DTOs represent the same logical entity
     */
    private boolean checkIfSame(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {
        // A match needs the same product code and a COMMAND_POST attribute on both sides with
        // equal string values; if either side lacks COMMAND_POST the product counts as new.
        if (!serviceInstance.getCode().equals(productInstanceDto.getProductCode())) {
            return false;
        }

        Optional<AttributeInstance> serviceAttributeInstance = serviceInstance.getAttributeInstances()
                .stream()
                .filter(ai -> ai.getAttribute().getCode().equals("COMMAND_POST"))
                .findFirst();

        Optional<OrderAttributeDto> productAttributeInstance = productInstanceDto.getAttributeInstances()
                .stream()
                .filter(ai -> ai.getOrderAttributeCode().equals("COMMAND_POST"))
                .findFirst();

        return serviceAttributeInstance.isPresent()
                && productAttributeInstance.isPresent()
                && serviceAttributeInstance.get().getStringValue().equals(productAttributeInstance.get().getStringValue());
    }

    /**
     * Update service instance if an update is necessary
     */
    private void updateIfNeeded(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {
        // Both the request and the service instance must carry HWCODE and REFUSE_STATUS
        // attributes; each lookup calls get() and throws NoSuchElementException when one is
        // missing.
        String attributeCode = "HWCODE";

        OrderAttributeDto orderAttributeDto = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(attributeCode))
                .findFirst().get();
        AttributeInstance attributeInstance = serviceInstance.getAttributeInstances().stream()
                .filter(qt -> qt.getAttribute().getCode().equals(attributeCode))
                .findFirst().get();

        // Only a changed HWCODE value triggers an attribute update; equal values leave the
        // attribute instance untouched.
        boolean update = serviceInstance.getCode().equals(productInstanceDto.getProductCode())
                && !orderAttributeDto.getStringValue().equals(attributeInstance.getStringValue());

        if (update) {
            // The attribute instance is reloaded with its attribute before the new value is
            // written.
            attributeInstance = attributeInstanceService.findById(attributeInstance.getId(), List.of("attribute"));
            attributeInstance.setStringValue(orderAttributeDto.getStringValue());

            // The same attribute is loaded twice with different fetch paths, and the offer
            // template link from the second load is copied onto the first, so the attribute put
            // back on the instance carries both associations before update.
            Attribute productVersionAttribute = attributeService.findById(attributeInstance.getAttribute().getId(), List.of("productVersionAttributes"));
            Attribute offerTemplateAttribute = attributeService.findById(attributeInstance.getAttribute().getId(), List.of("offerTemplateAttribute"));

            productVersionAttribute.setOfferTemplateAttribute(offerTemplateAttribute.getOfferTemplateAttribute());
            attributeInstance.setAttribute(productVersionAttribute);

            attributeInstanceService.update(attributeInstance);

        }

        // The stored initial quantity is compared with the requested quantity as a long. The old
        // value is read before the custom field is overwritten because revenue recognition needs
        // it. Example: stored 10, requested 12 gives updateRevenueRecognition(si, dto, 10), then
        // the field becomes 12.
        if (!customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY").equals(productInstanceDto.getQuantity().longValue())) {
            Long longCFInitialQuantity = (Long) customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY");
            recognizeRevenueService.updateRevenueRecognition(serviceInstance, productInstanceDto, longCFInitialQuantity);

            customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY", productInstanceDto.getQuantity().longValue());
            serviceInstanceService.updateNoCheck(serviceInstance);
        }

        String refuseStatusCode = "REFUSE_STATUS";

        OrderAttributeDto refuseStatusOrderAttribute = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(refuseStatusCode))
                .findFirst().get();
        AttributeInstance refuseStatusAttributeInstance = serviceInstance.getAttributeInstances().stream()
                .filter(qt -> qt.getAttribute().getCode().equals(refuseStatusCode))
                .findFirst().get();

        // A refusal applies only to an ACTIVE service instance with a non-empty REFUSE_STATUS in
        // the request; the value is copied onto the attribute instance, then the service instance
        // is reloaded with charges and subscription and suspended as of now.
        if (InstanceStatusEnum.ACTIVE.equals(serviceInstance.getStatus()) && refuseStatusOrderAttribute.getStringValue() != null && !refuseStatusOrderAttribute.getStringValue().isEmpty()) {
            refuseStatusAttributeInstance.setStringValue(refuseStatusOrderAttribute.getStringValue());

            serviceInstance = serviceInstanceService.findById(serviceInstance.getId(), Arrays.asList("chargeInstances", "subscription", "subscription.userAccount"));
            serviceInstanceService.serviceSuspension(serviceInstance, new Date());
        }
    }

    /**
     * @param sellerCode Seller code
     * @return Country Code for trade seller
     */
    public String getSellerCountryCode(String sellerCode) throws IngenicoBusinessException {
        // The trading country is fetched with the seller because its country code is read right
        // away; an unknown seller code raises EntityDoesNotExistsException.
        Seller seller = sellerService.findByCode(sellerCode, List.of("tradingCountry"));
        if (seller == null) {
            throw new EntityDoesNotExistsException(Seller.class, sellerCode);
        }
        return seller.getTradingCountry().getCountryCode();
    }

    /**
     * Feed subscription custom fields based on request parameters.
     */
    public void setSubscriptionCustomFields(
            List<SubscriptionDTO> subscriptionDTOList,
            Integer remainingDuration,
            Map<String, Subscription> subscriptionsByCode
    ) throws IngenicoBusinessException {

        // Each payload subscription is looked up by its salesDoc, so that value must equal the
        // code of a subscription processed in createOrUpdateSubscriptions, otherwise the lookup
        // misses and the method throws.
        for (SubscriptionDTO subscriptionDTO : subscriptionDTOList) {
            String code = subscriptionDTO.getSalesDoc();
            Subscription subscription = subscriptionsByCode.get(code);

            // With a single argument allNotNull is just a null check on the looked-up
            // subscription.
            if (!ObjectUtils.allNotNull(subscription)) {
                logger.log(Level.SEVERE, "Subscription not found with code: " + code);
                throw new IngenicoBusinessException("Subscription not found with code: " + code);
            }

            // Set initial subscription custom fields
            if (!Boolean.TRUE.equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_INITIALIZED"))) {
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_INITIALIZED", Boolean.TRUE);
                // A blank external reference is stored as an empty string, so a later request
                // sending whitespace, for example "  ", no longer equals the stored "" and is
                // rejected.
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE",
                        StringUtils.isBlank(subscriptionDTO.getExternalReference()) ? "" : subscriptionDTO.getExternalReference());
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_TRACKER_NAME", subscriptionDTO.getTrackerName());
                customFieldInstanceService.setCFValue(subscription, "CF_CONTRACT_DURATION", subscriptionDTO.getContractDuration());
                customFieldInstanceService.setCFValue(subscription, "CF_REMAINING_DURATION", remainingDuration);
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_CONTRACT_CODE", subscriptionDTO.getContractCode());
            } else {
                // If CF_SUB_INITIALIZED is already set, verify that some of its associated custom fields are equal to the request
                log.debug("{} {} {}",
                        subscription,
                        subscriptionDTO.getExternalReference(),
                        customFieldInstanceService.getCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE")
                );

                // A null request value means no change is requested; only a non-null value that
                // differs from the stored one raises ActionForbiddenException.
                if (subscriptionDTO.getExternalReference() != null
                        && !subscriptionDTO.getExternalReference().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE"))) {
                    logger.log(Level.SEVERE, "Field externalReference can't be updated");
                    throw new ActionForbiddenException("Field externalReference can't be updated");
                }

                if (subscriptionDTO.getTrackerName() != null
                        && !subscriptionDTO.getTrackerName().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_TRACKER_NAME"))) {
                    logger.log(Level.SEVERE, "Field trackerName can't be updated");
                    throw new ActionForbiddenException("Field trackerName can't be updated");
                }

                if (subscriptionDTO.getContractCode() != null
                        && !subscriptionDTO.getContractCode().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_CONTRACT_CODE"))) {
                    logger.log(Level.SEVERE, "Field contractCode can't be updated");
                    throw new ActionForbiddenException("Field contractCode can't be updated");
                }
            }

            // Set optional subscription custom fields
            if (subscriptionDTO.getPoNumber() != null) {
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_PONUMBER", subscriptionDTO.getPoNumber());
            }

            if (subscriptionDTO.getInvoiceSplit() != null) {
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_INVOICE_SPLIT", subscriptionDTO.getInvoiceSplit());
            }

            if (subscriptionDTO.getAnnualRate() != null) {
                customFieldInstanceService.setCFValue(subscription, "CF_SUB_ANNUAL_RATE", subscriptionDTO.getAnnualRate());
            }

            // After saving, the service instances are reloaded and the map entry is replaced, so
            // the service-level step below works on current attribute data.
            subscriptionService.updateNoCheck(subscription);
            List<ServiceInstance> services = loadServiceInstancesWithAttributes(subscription.getId());
            subscription.setServiceInstances(services);
            subscriptionsByCode.put(code, subscription);
            // Set service instance custom fields based on commandPost from attributeInstances
            setServiceInstanceCustomFields(subscriptionDTO, subscription);
        }
    }

    /**
     * Every requested service must find a service instance by product code and COMMAND_POST value;
     * the first one that does not causes EntityDoesNotExistsException and stops the loop.
     */
    private void setServiceInstanceCustomFields(SubscriptionDTO subscriptionDTO, Subscription subscription) {
        for (ServiceDTO serviceInstanceDTO : subscriptionDTO.getServices()) {
            String productType = serviceInstanceDTO.getProduct();
            String commandPostValue = serviceInstanceDTO.getCommandPost(); // Get from DTO directly

            // Find service instance by product type and commandPost from attributeInstances
            ServiceInstance serviceInstance = subscription.getServiceInstances().stream()
                .filter(si -> si.getCode().equals(productType))
                .filter(si -> si.getAttributeInstances().stream()
                    .anyMatch(attr -> attr.getAttribute().getCode().equals("COMMAND_POST")
                            && attr.getStringValue().equals(commandPostValue)))
                .findFirst()
                .orElse(null);

            if (serviceInstance != null) {
                // Set existing custom fields
                customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_IS_SELF_DECLARATION",
                        serviceInstanceDTO.getIsSelfdeclaration());

                customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_SALES_PRICE_HW",
                        serviceInstanceDTO.getSalesPriceHW());

                customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_CURRENCY_SALES_PRICE_HW",
                        serviceInstanceDTO.getCurrencySalesPriceHW());

                setPriceCondCustomFieldsOnServiceInstance(serviceInstanceDTO, serviceInstance);
                serviceInstanceService.updateNoCheck(serviceInstance);
            } else {
                String errorMessage = "ServiceInstance not found with product type = " + productType +
                                    " and COMMAND_POST = " + commandPostValue;
                logger.log(Level.SEVERE, errorMessage);
                throw new EntityDoesNotExistsException(errorMessage);
            }
        }
    }

    /**
     * Feed price condition matrix custom field.
     */
    private void setPriceCondCustomFieldsOnServiceInstance(ServiceDTO serviceInstanceDTO, ServiceInstance serviceInstance) {
        // The price condition matrix is written only once; once it is set, later calls keep the
        // first stored matrix.
        if (customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_PRICE_COND_MATRIX") != null) {
            return;
        }

        Map<String, String> priceCondMap = new HashMap<>();

        // Builds a map from each condition name to "price|currency", for example price 12.5 in EUR
        // gives "12.5|EUR"; a null part appears as "null", and a repeated name keeps the last
        // entry.
        for (PriceCondDTO priceCondDTO : serviceInstanceDTO.getPriceCond()) {
            String priceString = priceCondDTO.getPrice() + "|" + priceCondDTO.getCurrencyServices();
            priceCondMap.put(priceCondDTO.getName(), priceString);
        }

        customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_PRICE_COND_MATRIX", priceCondMap);
    }

    /**
     * Set billing account custom fields
     *
     * @param code       Customer code
     */
    public void setBillingAccountValues(String code, AccountDTO accountDTO) throws IngenicoBusinessException {
        logger.log(Level.INFO, "Find billing account by code: " + code);
        BillingAccount billingAccount = billingAccountService.findByCode(code);

        if (ObjectUtils.allNotNull(billingAccount)) {
            // Payer, bill-to, sold-to and company code are always overwritten, even with null,
            // while vendor and vendor description are written only when present.
            customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_PAYER.toString(), accountDTO.getPayer());
            customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_BILL_TO.toString(), accountDTO.getBillTo());
            customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_SOLD_TO.toString(), accountDTO.getSoldTo());
            customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_COMPANY_CODE.toString(), accountDTO.getCompanyCode());

            if (accountDTO.getVendor() != null) {
                customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_VENDOR.toString(), accountDTO.getVendor());
            }

            if (accountDTO.getDescriptionVendor() != null) {
                customFieldInstanceService.setCFValue(billingAccount, Constantes.CF_BA.CF_BA_DESCRIPTION_VENDOR.toString(), accountDTO.getDescriptionVendor());
            }

            // Takes the last subscription whose offer is in Constantes.TAAS_OFFERS; if its invoice
            // split is null, nothing is written. Example: TAAS split X, other offer, TAAS split Y
            // gives Y.
            accountDTO.getSubscriptions().stream()
                    .filter(sub -> Constantes.TAAS_OFFERS.contains(sub.getOffer()))
                    .reduce((first, second) -> second)
                    .map(SubscriptionDTO::getInvoiceSplit)
                    .ifPresent(invoiceSplit -> customFieldInstanceService.setCFValue(
                            billingAccount,
                            Constantes.CF_BA.CF_BA_INVOICE_SPLIT.toString(),
                            invoiceSplit
                    ));

            // Every call copies the exemption reason and sets the tax category to the one with
            // code "EXEMPTED".
            billingAccount.setExemptionReason(accountDTO.getExemptionReason());
            billingAccount.setTaxCategory(taxCategoryService.findByCode("EXEMPTED"));

            billingAccountService.update(billingAccount);
        } else {
            // Raised when the billing account is still missing, which after
            // createOrUpdateAccountHierarchy means the hierarchy step did not produce it under the
            // customer code.
            logger.log(Level.SEVERE, "Billing account not found with code: " + code);
            throw new EntityDoesNotExistsException(BillingAccount.class, code);
        }
    }
}
