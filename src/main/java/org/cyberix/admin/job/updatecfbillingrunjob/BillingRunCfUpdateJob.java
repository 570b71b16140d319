/*
 * Scheduled job in the invoicing category that hands all of its work to BillingRunCfUpdateJobBean
 * and returns the same result object it received. It declares no custom fields.
 */
package org.cyberix.admin.job.updatecfbillingrunjob;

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

@Stateless
public class BillingRunCfUpdateJob extends Job {

    @Inject
    private BillingRunCfUpdateJobBean billingRunCfUpdateJobBean;

    /**
     * NEVER keeps this method from running inside a transaction, so the bean's REQUIRES_NEW call
     * opens and commits its own one.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        billingRunCfUpdateJobBean.execute(result, jobInstance);
        // The bean fills in this object, including the processed-item count, so returning it
        // passes those counts back to the caller.
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.INVOICING;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // A new empty map is built on each call, so instances of this job have no configurable
        // fields.
        return new HashMap<>();
    }
}
