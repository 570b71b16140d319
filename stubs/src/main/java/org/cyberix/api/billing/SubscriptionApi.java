/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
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
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;

/**
 * Subscriptions: creation, product instantiation (one service instance per product, not yet active), service
 * activation and termination, subscription termination.
 */
@Stateless
public class SubscriptionApi extends BaseApi {

    public Subscription create(SubscriptionDto dto) {
        if (findByCode(Subscription.class, dto.getCode()) != null) {
            throw new BusinessException("Subscription with code=" + dto.getCode() + " already exists.");
        }
        Subscription subscription = new Subscription();
        subscription.setCode(dto.getCode());
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        apply(dto, subscription);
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
}
