/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.BillingCycleDto;
import org.cyberix.model.billing.BillingCycle;

/** Billing cycles. */
@Stateless
public class BillingCycleApi extends BaseApi {

    public BillingCycle create(BillingCycleDto dto) {
        if (findByCode(BillingCycle.class, dto.getCode()) != null) {
            throw new BusinessException("BillingCycle with code=" + dto.getCode() + " already exists.");
        }
        BillingCycle billingCycle = new BillingCycle();
        billingCycle.setCode(dto.getCode());
        billingCycle.setDescription(dto.getDescription());
        billingCycle.setType(dto.getType());
        entityManager.persist(billingCycle);
        return billingCycle;
    }
}
