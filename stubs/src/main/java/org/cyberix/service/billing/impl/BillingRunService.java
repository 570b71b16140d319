/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.IBillableEntity;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

/** Billing runs: the entities a run invoices, their invoicing and the validation of the run's invoices. */
@Stateless
public class BillingRunService extends PersistenceService<BillingRun> {

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    @Inject
    private InvoiceService invoiceService;

    /** The run's DRAFT invoices get the given status; validated ones are numbered. */
    public BillingRun applyAutomaticValidationActions(BillingRun billingRun, InvoiceStatusEnum validationStatus) {
        List<Invoice> invoices = getEntityManager().createQuery("select i from Invoice i where i.billingRun.id = :id and i.status = :status order by i.id", Invoice.class)
            .setParameter("id", billingRun.getId()).setParameter("status", InvoiceStatusEnum.DRAFT).getResultList();
        for (Invoice invoice : invoices) {
            invoice.setStatus(validationStatus);
            if (validationStatus == InvoiceStatusEnum.VALIDATED) {
                invoiceService.assignInvoiceNumber(invoice);
            }
            invoiceService.update(invoice);
        }
        return billingRun;
    }

    /** The subscriptions of the run's cycle (subscription cycles), else the billing accounts of those subscriptions. */
    public List<? extends IBillableEntity> getEntitiesToInvoice(BillingRun billingRun, boolean v11Process) {
        if (billingRun.getBillingCycle().getType() == BillingEntityTypeEnum.SUBSCRIPTION) {
            return getEntityManager().createQuery("select s from Subscription s where s.billingCycle.id = :id order by s.id", IBillableEntity.class)
                .setParameter("id", billingRun.getBillingCycle().getId()).getResultList();
        }
        return getEntityManager().createQuery("select distinct ua.billingAccount from Subscription s join s.userAccount ua where s.billingCycle.id = :id",
            IBillableEntity.class).setParameter("id", billingRun.getBillingCycle().getId()).getResultList();
    }

    /** Invoices each entity of the run, one transaction per entity, and counts the invoices in the job result. */
    public void createAggregatesAndInvoiceWithIl(BillingRun billingRun, long nbRuns, long waitingMillis, Long jobInstanceId,
            JobExecutionResultImpl jobExecutionResult, boolean v11Process) throws BusinessException {
        for (IBillableEntity entity : getEntitiesToInvoice(billingRun, v11Process)) {
            List<Invoice> invoices = invoiceService.createAggregatesAndInvoiceWithILInNewTransaction(entity, billingRun, null, null, null, null, null,
                false, !billingRun.isSkipValidationScript(), false);
            if (jobExecutionResult != null) {
                jobExecutionResult.addNbItemsToProcess(invoices.size());
                jobExecutionResult.addNbItemsCorrectlyProcessed(invoices.size());
            }
        }
    }
}
