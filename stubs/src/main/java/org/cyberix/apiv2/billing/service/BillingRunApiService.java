/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.apiv2.billing.service;

import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.service.billing.impl.BillingRunService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;

/** Billing-run steps. */
@Stateless
public class BillingRunApiService {

    @Inject
    private BillingRunService billingRunService;

    @Inject
    private JobInstanceService jobInstanceService;

    @Inject
    private JobExecutionService jobExecutionService;

    /**
     * Launches the job instance of the run's next step, in the background: Invoice_Lines_Job_V2 for a NEW
     * run, Invoicing_Job_V2 once its invoice lines are created. The later steps follow through the
     * following jobs of the instances, with or without autoAdvance.
     */
    public void advancedStatus(long billingRunId, boolean autoAdvance) {
        BillingRun run = billingRunService.findById(billingRunId);
        if (run == null) {
            throw new BusinessException("Billing run " + billingRunId + " not found");
        }
        String jobCode;
        if (run.getStatus() == BillingRunStatusEnum.NEW) {
            jobCode = "Invoice_Lines_Job_V2";
        } else if (run.getStatus() == BillingRunStatusEnum.INVOICE_LINES_CREATED) {
            jobCode = "Invoicing_Job_V2";
        } else {
            throw new BusinessException("Billing run " + billingRunId + " has no next step from " + run.getStatus());
        }
        JobInstance job = jobInstanceService.findByCode(jobCode);
        if (job == null) {
            throw new BusinessException("No job instance " + jobCode);
        }
        jobExecutionService.executeJob(job, Map.of("billingRunId", billingRunId), JobLauncherEnum.API);
    }
}
