/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.billing;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.billing.CreateBillingRunDto;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;

/** Billing runs. */
@Stateless
public class InvoicingApi extends BaseApi {

    /** Creates a NEW billing run on the cycle with the dates given; returns its id. */
    public long createBillingRun(CreateBillingRunDto dto) {
        BillingRun billingRun = new BillingRun();
        billingRun.setBillingCycle(getByCode(BillingCycle.class, dto.getBillingCycleCode()));
        billingRun.setStatus(BillingRunStatusEnum.NEW);
        billingRun.setProcessDate(new Date());
        billingRun.setInvoiceDate(dto.getInvoiceDate());
        billingRun.setLastTransactionDate(dto.getLastTransactionDate());
        entityManager.persist(billingRun);
        return billingRun.getId();
    }
}
