/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.job;

import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A platform job. JobExecutionService finds the deployed subclass whose simple name is the job
 * instance's job template and calls {@link #execute(JobInstance, JobExecutionResultImpl)}.
 */
public abstract class Job {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected JobExecutionService jobExecutionService;

    @Inject
    protected JobExecutionResultService jobExecutionResultService;

    /** The platform's labels (messages.properties). */
    protected final ResourceBundle resourceMessages = ResourceBundle.getBundle("messages");

    /** Does the job's work and fills the result. */
    protected abstract JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException;

    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.UTILS;
    }

    /** The custom fields a job instance of this job takes, by code. */
    public Map<String, CustomFieldTemplate> getCustomFields() {
        return null;
    }

    /**
     * Runs the job outside any transaction and records its end: COMPLETED, or FAILED with the
     * message when the job throws.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public JobExecutionResultImpl execute(JobInstance jobInstance, JobExecutionResultImpl result) {
        try {
            execute(result, jobInstance);
            result.setStatus(BaseJobBean.isJobRequestedToStop(jobInstance.getId()) ? JobExecutionResultStatusEnum.CANCELLED
                    : JobExecutionResultStatusEnum.COMPLETED);
        } catch (Exception e) {
            log.error("Job {} failed", jobInstance.getCode(), e);
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            result.registerError(cause.getMessage() == null ? cause.toString() : cause.getMessage());
            result.setStatus(JobExecutionResultStatusEnum.FAILED);
        }
        result.setEndDate(new Date());
        return result;
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return BaseJobBean.paramOrCFValue(jobInstance, code, null);
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        return BaseJobBean.paramOrCFValue(jobInstance, code, defaultValue);
    }
}
