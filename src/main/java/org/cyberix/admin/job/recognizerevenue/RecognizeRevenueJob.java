/*
 * Registers the revenue recognition job. Execute delegates the run to RecognizeRevenueJobBean, the
 * job is listed under accounting, and nbRuns is its one configurable field.
 */
package org.cyberix.admin.job.recognizerevenue;

import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;

/**
 * Job entry point: Recognizes the revenue of the sent invoices, bill-to by bill-to (RecognizeRevenueJobBean).
 */
@Stateless
public class RecognizeRevenueJob extends Job {

    /**
     * Applies-to code that links the nbRuns custom field to this job's instances.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_RecognizeRevenueJob";

    @Inject
    private RecognizeRevenueJobBean recognizeRevenueJobBean;

    /**
     * NEVER makes the container reject a call made within an active transaction, so the run starts
     * with none.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // All the work and reporting happens in the bean, which fills result; the same object is
        // returned.
        recognizeRevenueJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        // This is the category the job is grouped under: accounting rather than invoicing.
        return CyberixJobCategoryEnum.ACCOUNTING;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // With no value set, the job uses a single run.
        return Map.of("nbRuns", CustomFieldTemplateUtils.buildCF("nbRuns", resourceMessages.getString("jobExecution.nbRuns"),
                CustomFieldTypeEnum.LONG, "tab:Configuration:0;field:0", "1", APPLIES_TO_NAME));
    }
}
