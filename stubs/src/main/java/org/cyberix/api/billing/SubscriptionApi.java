/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.billing;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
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

/** Subscriptions: creation, product instantiation, activation and one-shot charges. */
@Stateless
public class SubscriptionApi {

    @PersistenceContext
    private EntityManager entityManager;

    @Inject
    private CommercialOrderService commercialOrderService;

    /** Creates the subscription of a user account on an offer and a billing cycle, all given by code. */
    public Subscription create(SubscriptionDto postData) {
        Subscription subscription = new Subscription();
        subscription.setCode(postData.getCode());
        subscription.setUserAccount(byCode(UserAccount.class, postData.getUserAccount()));
        subscription.setOffer(byCode(OfferTemplate.class, postData.getOfferTemplate()));
        subscription.setBillingCycle(byCode(BillingCycle.class, postData.getBillingCycle()));
        subscription.setSubscriptionDate(postData.getSubscriptionDate() == null ? new Date() : postData.getSubscriptionDate());
        entityManager.persist(subscription);
        return subscription;
    }

    /** Adds the products to the subscription as service instances. */
    public void instanciateProduct(String subscriptionCode, List<ProductToInstantiateDto> products) {
        Subscription subscription = byCode(Subscription.class, subscriptionCode);
        for (ProductToInstantiateDto productDto : products) {
            Product product = byCode(Product.class, productDto.getProductCode());
            List<OrderAttribute> orderAttributes = new java.util.ArrayList<>();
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
