/*
 * Registers the service-quantity reset job under the invoicing category, with no settings. Execute
 * delegates to ResetServiceQuantityJobBean and returns the result the bean filled.
 */
package org.cyberix.admin.job.resetservicequantityjob;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

/**
 * Job entry point: ResetServiceQuantityJobBean sets the PR_SLM_SERVER quantity of the SLM subscriptions back to zero.
 */
@Stateless
public class ResetServiceQuantityJob extends Job {

    /**
     * This bean does the actual reset; the class only forwards to it.
     */
    @Inject private ResetServiceQuantityJobBean resetServiceQuantityJobBean;

    /**
     * NEVER: the container rejects the call if a transaction is already active, so the job starts
     * outside one.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        this.resetServiceQuantityJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        // Same invoicing category as the invoice-line split job.
        return CyberixJobCategoryEnum.INVOICING;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // Empty map: this job takes no custom-field parameters.
        return new HashMap<>();
    }
}
