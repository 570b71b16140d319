/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.math.BigDecimal;
import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.model.billing.OneShotChargeInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.service.base.PersistenceService;

/** Subscriptions. */
@Stateless
public class SubscriptionService extends PersistenceService<Subscription> {

    /**
     * Applies the one-shot charge to the subscription: a charge instance and an OPEN wallet operation of
     * unit price × quantity (or the amounts given), dated the operation date (else now), on the subscription's
     * billing account and seller. Unless virtual, both are saved.
     */
    public OneShotChargeInstance applyOneShotChargeInstance(ApplyOneShotChargeInstanceRequestDto request, boolean isVirtual) {
        Subscription subscription = findByCode(request.getSubscription());
        OneShotChargeTemplate template = getEntityManager().createQuery("select t from OneShotChargeTemplate t where t.code = :code", OneShotChargeTemplate.class)
            .setParameter("code", request.getOneShotCharge()).getResultList().stream().findFirst().orElse(null);
        if (subscription == null || template == null) {
            throw new BusinessException("Unknown subscription " + request.getSubscription() + " or one-shot charge " + request.getOneShotCharge());
        }
        BigDecimal quantity = request.getQuantity() != null ? request.getQuantity() : BigDecimal.ONE;
        BigDecimal withoutTax = request.getAmountWithoutTax() != null ? request.getAmountWithoutTax() : request.getUnitPrice().multiply(quantity);
        BigDecimal withTax = request.getAmountWithTax() != null ? request.getAmountWithTax() : withoutTax;
        Date date = request.getOperationDate() != null ? request.getOperationDate() : new Date();

        OneShotChargeInstance chargeInstance = new OneShotChargeInstance();
        chargeInstance.setCode(template.getCode());
        chargeInstance.setDescription(template.getDescription());
        chargeInstance.setChargeTemplate(template);
        chargeInstance.setSubscription(subscription);
        WalletOperation walletOperation = new WalletOperation();
        walletOperation.setCode(template.getCode());
        walletOperation.setDescription(template.getDescription());
        walletOperation.setChargeInstance(chargeInstance);
        walletOperation.setSubscription(subscription);
        walletOperation.setBillingAccount(subscription.getUserAccount().getBillingAccount());
        walletOperation.setSeller(subscription.getSeller());
        walletOperation.setOperationDate(date);
        walletOperation.setStartDate(date);
        walletOperation.setEndDate(date);
        walletOperation.setQuantity(quantity);
        walletOperation.setAmountWithoutTax(withoutTax);
        walletOperation.setAmountWithTax(withTax);
        walletOperation.setAmountTax(withTax.subtract(withoutTax));
        walletOperation.setStatus(WalletOperationStatusEnum.OPEN);
        if (!isVirtual) {
            getEntityManager().persist(chargeInstance);
            getEntityManager().persist(walletOperation);
        }
        return chargeInstance;
    }
}
