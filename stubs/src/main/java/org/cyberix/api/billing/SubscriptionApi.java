/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.billing.ActivateServicesRequestDto;
import org.cyberix.api.dto.billing.ServiceToActivateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionRequestDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionServicesRequestDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.OneShotChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.service.cpq.order.CommercialOrderService;

/**
 * Subscriptions: creation, product instantiation (one service instance per product, not yet active), service
 * activation and termination, subscription termination, one-shot charges.
 */
@Stateless
public class SubscriptionApi extends BaseApi {

    @Inject
    private CommercialOrderService commercialOrderService;

    public Subscription create(SubscriptionDto dto) {
        if (findByCode(Subscription.class, dto.getCode()) != null) {
            throw new BusinessException("Subscription with code=" + dto.getCode() + " already exists.");
        }
        Subscription subscription = new Subscription();
        subscription.setCode(dto.getCode());
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        apply(dto, subscription);
        if (subscription.getSubscriptionDate() == null) {
            subscription.setSubscriptionDate(new Date());
        }
        entityManager.persist(subscription);
        return subscription;
    }

    public Subscription update(SubscriptionDto dto) {
        Subscription subscription = getByCode(Subscription.class, dto.getCode());
        apply(dto, subscription);
        return subscription;
    }

    private void apply(SubscriptionDto dto, Subscription subscription) {
        subscription.setUserAccount(getByCode(UserAccount.class, dto.getUserAccount()));
        subscription.setOffer(getByCode(OfferTemplate.class, dto.getOfferTemplate()));
        if (dto.getBillingCycle() != null) {
            subscription.setBillingCycle(getByCode(BillingCycle.class, dto.getBillingCycle()));
        }
        if (dto.getSubscriptionDate() != null) {
            subscription.setSubscriptionDate(dto.getSubscriptionDate());
        }
        populateCustomFields(dto.getCustomFields(), subscription);
    }

    /** Instantiates the product on the subscription: a service instance coded as the product, with its attributes. */
    public ServiceInstance processProduct(Subscription subscription, ProductToInstantiateDto dto) {
        Product product = getByCode(Product.class, dto.getProductCode());
        ServiceInstance service = new ServiceInstance();
        service.setCode(product.getCode());
        service.setDescription(product.getDescription());
        service.setSubscription(subscription);
        service.setQuantity(dto.getQuantity() != null ? dto.getQuantity() : BigDecimal.ONE);
        service.setDeliveryDate(dto.getDeliveryDate());
        service.setSubscriptionDate(dto.getDeliveryDate() != null ? dto.getDeliveryDate() : subscription.getSubscriptionDate());
        service.setStatus(InstanceStatusEnum.INACTIVE);
        entityManager.persist(service);
        if (dto.getAttributeInstances() != null) {
            for (OrderAttributeDto attributeDto : dto.getAttributeInstances()) {
                AttributeInstance attribute = new AttributeInstance();
                attribute.setServiceInstance(service);
                attribute.setAttribute(findByCode(Attribute.class, attributeDto.getAttributeCode() != null ? attributeDto.getAttributeCode() : attributeDto.getOrderAttributeCode()));
                attribute.setStringValue(attributeDto.getStringValue());
                attribute.setDoubleValue(attributeDto.getDoubleValue());
                attribute.setDateValue(attributeDto.getDateValue());
                attribute.setBooleanValue(attributeDto.getBooleanValue());
                entityManager.persist(attribute);
                service.getAttributeInstances().add(attribute);
            }
        }
        subscription.getServiceInstances().add(service);
        return service;
    }

    /** Activates the services (by id, else by code) with the dates, quantity and amount given. */
    public void activateServices(ActivateServicesRequestDto dto) {
        Subscription subscription = getByCode(Subscription.class, dto.getSubscription());
        for (ServiceToActivateDto serviceDto : dto.getServicesToActivateDto().getService()) {
            ServiceInstance service = serviceDto.getId() != null ? entityManager.find(ServiceInstance.class, serviceDto.getId())
                : subscription.getServiceInstances().stream().filter(s -> s.getCode().equals(serviceDto.getCode())).findFirst().orElse(null);
            if (service == null) {
                throw new EntityDoesNotExistsException(ServiceInstance.class, serviceDto.getCode());
            }
            service.setStatus(InstanceStatusEnum.ACTIVE);
            if (serviceDto.getSubscriptionDate() != null) {
                service.setSubscriptionDate(serviceDto.getSubscriptionDate());
            }
            service.setSubscribedTillDate(serviceDto.getSubscribedTillDate());
            service.setRateUntilDate(serviceDto.getRateUntilDate());
            if (serviceDto.getQuantity() != null) {
                service.setQuantity(serviceDto.getQuantity());
            }
            if (serviceDto.getAmountPS() != null) {
                service.setAmountPS(serviceDto.getAmountPS());
            }
        }
    }

    /** Terminates the given services of the subscription at the termination date. */
    public void terminateServices(TerminateSubscriptionServicesRequestDto dto) {
        getByCode(Subscription.class, dto.getSubscriptionCode());
        if (dto.getServiceIds() == null) {
            return;
        }
        for (Long id : dto.getServiceIds()) {
            ServiceInstance service = entityManager.find(ServiceInstance.class, id);
            if (service == null) {
                throw new EntityDoesNotExistsException(ServiceInstance.class, id);
            }
            terminate(service, dto.getTerminationDate());
        }
    }

    /** Terminates the subscription and its services at the termination date. */
    public void terminateSubscription(TerminateSubscriptionRequestDto dto, String orderNumber) {
        Subscription subscription = getByCode(Subscription.class, dto.getSubscriptionCode());
        subscription.setStatus(SubscriptionStatusEnum.RESILIATED);
        subscription.setTerminationDate(dto.getTerminationDate());
        subscription.getServiceInstances().stream().filter(s -> s.getStatus() != InstanceStatusEnum.TERMINATED)
            .forEach(s -> terminate(s, dto.getTerminationDate()));
    }

    private static void terminate(ServiceInstance service, Date terminationDate) {
        service.setStatus(InstanceStatusEnum.TERMINATED);
        service.setTerminationDate(terminationDate);
    }

    /** Adds the products to the subscription as service instances. */
    public void instanciateProduct(String subscriptionCode, List<ProductToInstantiateDto> products) {
        Subscription subscription = byCode(Subscription.class, subscriptionCode);
        for (ProductToInstantiateDto productDto : products) {
            Product product = byCode(Product.class, productDto.getProductCode());
            List<OrderAttribute> orderAttributes = new ArrayList<>();
            for (OrderAttributeDto attributeDto : productDto.getAttributeInstances()) {
                OrderAttribute orderAttribute = new OrderAttribute();
                orderAttribute.setAttribute(byCode(Attribute.class, attributeDto.getOrderAttributeCode()));
                orderAttribute.setStringValue(attributeDto.getStringValue());
                orderAttribute.setDoubleValue(attributeDto.getDoubleValue());
                orderAttribute.setDateValue(attributeDto.getDateValue());
                orderAttribute.setBooleanValue(attributeDto.getBooleanValue());
                orderAttributes.add(orderAttribute);
            }
            commercialOrderService.processProduct(subscription, product, productDto.getQuantity(), orderAttributes, null, productDto.getDeliveryDate(), null);
        }
    }

    /** Activates the subscription and its inactive service instances. */
    public void activateSubscription(String subscriptionCode, Date activationDate) {
        Subscription subscription = byCode(Subscription.class, subscriptionCode);
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        for (ServiceInstance serviceInstance : subscription.getServiceInstances()) {
            if (serviceInstance.getStatus() == InstanceStatusEnum.INACTIVE) {
                serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
                serviceInstance.setSubscriptionDate(activationDate);
            }
        }
    }

    /** Applies a one-shot charge to the subscription: a charge instance and its wallet operation. */
    public OneShotChargeInstance applyOneShotChargeInstance(ApplyOneShotChargeInstanceRequestDto postData) {
        Subscription subscription = byCode(Subscription.class, postData.getSubscription());
        OneShotChargeTemplate template = byCode(OneShotChargeTemplate.class, postData.getOneShotCharge());
        OneShotChargeInstance chargeInstance = new OneShotChargeInstance();
        chargeInstance.setCode(template.getCode());
        chargeInstance.setDescription(template.getDescription());
        chargeInstance.setSubscription(subscription);
        chargeInstance.setChargeTemplate(template);
        entityManager.persist(chargeInstance);
        if (Boolean.TRUE.equals(postData.getCreateWallet())) {
            WalletOperation walletOperation = new WalletOperation();
            walletOperation.setCode(template.getCode());
            walletOperation.setDescription(template.getDescription());
            walletOperation.setChargeInstance(chargeInstance);
            walletOperation.setSubscription(subscription);
            walletOperation.setBillingAccount(subscription.getUserAccount().getBillingAccount());
            walletOperation.setOperationDate(postData.getOperationDate());
            walletOperation.setQuantity(postData.getQuantity());
            walletOperation.setAmountWithoutTax(postData.getAmountWithoutTax());
            walletOperation.setAmountWithTax(postData.getAmountWithTax());
            walletOperation.setAmountTax(postData.getAmountWithTax().subtract(postData.getAmountWithoutTax()));
            entityManager.persist(walletOperation);
        }
        return chargeInstance;
    }

    private <T> T byCode(Class<T> type, String code) {
        try {
            return entityManager.createQuery("select e from " + type.getSimpleName() + " e where e.code = :code", type).setParameter("code", code)
                    .getSingleResult();
        } catch (NoResultException e) {
            throw new EntityDoesNotExistsException(type, code);
        }
    }
}
