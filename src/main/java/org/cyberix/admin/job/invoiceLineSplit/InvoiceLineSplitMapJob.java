/*
 * Registers the invoice-line split job with the job framework. Execute hands the whole run to
 * InvoiceLineSplitMapJobBean, the job is listed under invoicing, and its single setting is nbRuns.
 */
package org.cyberix.admin.job.invoiceLineSplit;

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
 * Job entry point: Gives the invoice lines not invoiced yet the key the invoice splitting groups them on (InvoiceLineSplitMapJobBean).
 */
@Stateless
public class InvoiceLineSplitMapJob extends Job {

    /**
     * Applies-to code that ties the nbRuns custom field to instances of this job, so it must match
     * the code the framework gives them.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_InvoiceLineSplitMapJob";

    @Inject
    private InvoiceLineSplitMapJobBean invoiceLineSplitMapJobBean;

    /**
     * With NEVER, the container refuses to call this inside an active transaction, so the run
     * starts with none and the bean opens its own.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean writes its counts and reports into result, and that same object is then
        // returned.
        invoiceLineSplitMapJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.INVOICING;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // With no value set, the job uses a single run.
        return Map.of("nbRuns", CustomFieldTemplateUtils.buildCF("nbRuns", resourceMessages.getString("jobExecution.nbRuns"),
                CustomFieldTypeEnum.LONG, "tab:Configuration:0;field:0", "1", APPLIES_TO_NAME));
    }
}
