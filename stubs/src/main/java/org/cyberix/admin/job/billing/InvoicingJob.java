/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.util.Date;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.model.billing.BillingProcessTypesEnum;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.BillingRunExtensionService;
import org.cyberix.service.billing.impl.BillingRunService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.job.Job;

/**
 * Invoicing of a billing run (the run billingRunId, else every run whose invoice lines are created): its
 * open invoice lines become invoices through BillingRunService; a fully automatic run then has its invoices
 * validated and becomes VALIDATED, and the XML of each validated invoice whose type names an XML script is written
 * (an invoice that fails counts one error); any other run becomes INVOICES_GENERATED.
 */
@Stateless
public class InvoicingJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private BillingRunService billingRunService;

    @Inject
    private BillingRunExtensionService billingRunExtensionService;

    @Inject
    private InvoiceService invoiceService;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        long nbRuns = ((Number) getParamOrCFValue(jobInstance, "nbRuns", -1L)).longValue();
        long waitingMillis = ((Number) getParamOrCFValue(jobInstance, "waitingMillis", 0L)).longValue();
        for (BillingRun run : BillingRuns.toProcess(em, jobInstance, BillingRunStatusEnum.INVOICE_LINES_CREATED)) {
            billingRunService.createAggregatesAndInvoiceWithIl(run, nbRuns, waitingMillis, jobInstance.getId(), result, true);
            if (run.getProcessType() == BillingProcessTypesEnum.FULL_AUTOMATIC) {
                billingRunService.applyAutomaticValidationActions(run, InvoiceStatusEnum.VALIDATED);
                billingRunExtensionService.updateBillingRun(run.getId(), null, null, BillingRunStatusEnum.VALIDATED, new Date());
                em.createQuery("select i from Invoice i where i.billingRun.id = :id and i.status = :status and i.invoiceType.invoiceXmlScript is not null"
                    + " order by i.id", Invoice.class).setParameter("id", run.getId()).setParameter("status", InvoiceStatusEnum.VALIDATED).getResultList()
                    .forEach(invoice -> {
                        try {
                            invoiceService.produceInvoiceXml(invoice);
                        } catch (Exception e) {
                            result.registerError(invoice.getId(), e.getMessage());
                        }
                    });
            } else {
                billingRunExtensionService.updateBillingRun(run.getId(), null, null, BillingRunStatusEnum.INVOICES_GENERATED, new Date());
            }
        }
        return result;
    }
}
