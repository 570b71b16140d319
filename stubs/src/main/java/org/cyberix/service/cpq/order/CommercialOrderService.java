/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.cpq.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.model.cpq.commercial.OrderProduct;

/** Turns ordered products into service instances of a subscription. */
@Stateless
public class CommercialOrderService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Adds an inactive service instance of the product to the subscription, with one attribute
     * instance per order attribute that names an attribute; activating the subscription activates it.
     */
    public ServiceInstance processProduct(Subscription subscription, Product product, BigDecimal quantity, List<OrderAttribute> orderAttributes,
            OrderProduct orderProduct, Date deliveryDate, Object orderOffer) {
        ServiceInstance serviceInstance = new ServiceInstance();
        serviceInstance.setCode(product.getCode());
        serviceInstance.setDescription(product.getDescription());
        serviceInstance.setSubscription(subscription);
        serviceInstance.setQuantity(quantity);
        serviceInstance.setDeliveryDate(deliveryDate);
        serviceInstance.setSubscriptionDate(subscription.getSubscriptionDate());
        serviceInstance.setStatus(InstanceStatusEnum.INACTIVE);
        entityManager.persist(serviceInstance);
        for (OrderAttribute orderAttribute : orderAttributes) {
            if (orderAttribute.getAttribute() != null) {
                AttributeInstance attributeInstance = new AttributeInstance();
                attributeInstance.setServiceInstance(serviceInstance);
                attributeInstance.setAttribute(orderAttribute.getAttribute());
                attributeInstance.setStringValue(orderAttribute.getStringValue());
                attributeInstance.setDoubleValue(orderAttribute.getDoubleValue());
                attributeInstance.setDateValue(orderAttribute.getDateValue());
                attributeInstance.setBooleanValue(orderAttribute.getBooleanValue());
                entityManager.persist(attributeInstance);
                serviceInstance.getAttributeInstances().add(attributeInstance);
            }
        }
        subscription.getServiceInstances().add(serviceInstance);
        return serviceInstance;
    }
}
