/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.service.base.PersistenceService;

/** Updates of a billing run's counters and status, each in its own transaction. */
@Stateless
public class BillingRunExtensionService extends PersistenceService<BillingRun> {

    /** Sets the values that are not null. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateBillingRun(Long id, Integer billingAccountNumber, Integer billableBillingAccountNumber, BillingRunStatusEnum status, Date statusDate) {
        BillingRun billingRun = findById(id);
        if (billingAccountNumber != null) {
            billingRun.setBillingAccountNumber(billingAccountNumber);
        }
        if (billableBillingAccountNumber != null) {
            billingRun.setBillableBillingAccountNumber(billableBillingAccountNumber);
        }
        if (status != null) {
            billingRun.setStatus(status);
        }
        if (statusDate != null) {
            billingRun.setProcessDate(statusDate);
        }
    }
}
