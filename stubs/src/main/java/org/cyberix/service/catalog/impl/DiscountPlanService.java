/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.catalog.DiscountPlan;
import org.cyberix.service.base.PersistenceService;

/** Discount plans. */
@Stateless
public class DiscountPlanService extends PersistenceService<DiscountPlan> {

    /** A plan applies when it exists and is not disabled. */
    public boolean isDiscountPlanApplicable(BillingAccount billingAccount, DiscountPlan discountPlan, Date applicationDate, BaseEntity... entities) {
        return discountPlan != null && discountPlan.isActive();
    }
}
