/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.math.BigDecimal;
import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.model.billing.OneShotChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.base.PersistenceService;

/** One-shot charges applied on subscriptions. */
@Stateless
public class OneShotChargeInstanceService extends PersistenceService<OneShotChargeInstance> {

    /**
     * Instantiates the one-shot charge on the subscription's service instance and, when applyCharge is set,
     * applies it: an OPEN wallet operation of the given quantity and amounts (tax = with tax - without tax),
     * dated chargeDate (its period startDate..endDate, each chargeDate when null), on the subscription's
     * billing account and seller. criteria1 is kept as the operation's parameter 1; criteria 2 and 3 and
     * the order number are not kept by this stand-in.
     */
    public OneShotChargeInstance instantiateAndApplyOneShotCharge(Subscription subscription, ServiceInstance serviceInstance,
            OneShotChargeTemplate chargeTemplate, String description, Date chargeDate, BigDecimal amountWithoutTax, BigDecimal amountWithTax,
            BigDecimal quantity, String criteria1, String criteria2, String criteria3, String orderNumberOverride, Date startDate, Date endDate,
            boolean applyCharge, EDR edr) {
        OneShotChargeInstance chargeInstance = new OneShotChargeInstance();
        chargeInstance.setCode(chargeTemplate.getCode());
        chargeInstance.setDescription(description != null ? description : chargeTemplate.getDescription());
        chargeInstance.setChargeTemplate(chargeTemplate);
        chargeInstance.setSubscription(subscription);
        chargeInstance.setServiceInstance(serviceInstance);
        create(chargeInstance);
        if (applyCharge) {
            WalletOperation walletOperation = new WalletOperation();
            walletOperation.setCode(chargeInstance.getCode());
            walletOperation.setDescription(chargeInstance.getDescription());
            walletOperation.setChargeInstance(chargeInstance);
            walletOperation.setSubscription(subscription);
            walletOperation.setServiceInstance(serviceInstance);
            walletOperation.setBillingAccount(subscription.getUserAccount().getBillingAccount());
            walletOperation.setSeller(subscription.getSeller());
            walletOperation.setEdr(edr);
            walletOperation.setOperationDate(chargeDate);
            walletOperation.setStartDate(startDate != null ? startDate : chargeDate);
            walletOperation.setEndDate(endDate != null ? endDate : chargeDate);
            walletOperation.setQuantity(quantity);
            walletOperation.setAmountWithoutTax(amountWithoutTax);
            walletOperation.setAmountWithTax(amountWithTax);
            walletOperation.setAmountTax(amountWithTax.subtract(amountWithoutTax));
            walletOperation.setParameter1(criteria1);
            walletOperation.setStatus(WalletOperationStatusEnum.OPEN);
            getEntityManager().persist(walletOperation);
        }
        return chargeInstance;
    }
}
