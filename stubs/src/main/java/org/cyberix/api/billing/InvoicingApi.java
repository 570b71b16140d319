/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.billing;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.billing.CreateBillingRunDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.ReferenceDateEnum;

/** Billing runs. */
@Stateless
public class InvoicingApi extends BaseApi {

    /**
     * A NEW billing run on the cycle: transactions up to the last transaction date (else the end date);
     * invoices dated the invoice date, else the reference date (the last transaction date, or today).
     *
     * @return the run's id
     */
    public long createBillingRun(CreateBillingRunDto dto) {
        BillingCycle cycle = findByCode(BillingCycle.class, dto.getBillingCycleCode());
        if (cycle == null) {
            throw new EntityDoesNotExistsException(BillingCycle.class, dto.getBillingCycleCode());
        }
        BillingRun run = new BillingRun();
        run.setBillingCycle(cycle);
        run.setProcessType(dto.getBillingRunTypeEnum());
        run.setStatus(BillingRunStatusEnum.NEW);
        run.setProcessDate(new Date());
        Date lastTransactionDate = dto.getLastTransactionDate() != null ? dto.getLastTransactionDate() : dto.getEndDate();
        run.setLastTransactionDate(lastTransactionDate);
        if (dto.getInvoiceDate() != null) {
            run.setInvoiceDate(dto.getInvoiceDate());
        } else {
            run.setInvoiceDate(dto.getReferenceDate() == ReferenceDateEnum.LAST_TRANSACTION_DATE ? lastTransactionDate : new Date());
        }
        entityManager.persist(run);
        return run.getId();
    }
}
