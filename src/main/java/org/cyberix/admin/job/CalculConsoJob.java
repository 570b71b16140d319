/*
 * Utility-category job that delegates to CalculConsoJobBean and wraps any failure in a
 * BusinessException. It declares the same four settings and layout as CalculConsoHTAJob, under its
 * own JobInstance_CalculConsoJob entity, and exposes two of the field codes as public constants.
 */
package org.cyberix.admin.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.admin.jobBean.CalculConsoJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class CalculConsoJob extends Job {

	@Inject
	private CalculConsoJobBean calculConsoJobBean;

	/**
	 * These constants are the keys and codes of the first two fields built in getCustomFields; the
	 * other two fields use literal strings.
	 */
	public static final String CF_BILLING_CYCLE = "billingCycleId";
	public static final String CF_END_DATE 		= "endDate";

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.UTILS;
	}

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {

		try {
			// Only the result is passed on: unlike the other delegating jobs in this package, this
			// one does not hand the jobInstance argument to the bean.
			calculConsoJobBean.execute(result);
		} catch (Exception e) {
			// Every exception, checked or runtime, leaves as a BusinessException that carries the
			// original as its cause.
			throw new BusinessException(e);
		}

		return result;
	}

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        result.put(CF_BILLING_CYCLE, CustomFieldTemplateUtils.buildCF(CF_BILLING_CYCLE, "Billing cycle id", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:0", null, "JobInstance_CalculConsoJob"));
        result.put(CF_END_DATE ,       CustomFieldTemplateUtils.buildCF(CF_END_DATE    ,       "End date",           CustomFieldTypeEnum.DATE, "tab:Configuration:0;fieldGroup:Configuration:0;field:1", null, "JobInstance_CalculConsoJob"));
        // The defaults are -1 runs and a 0 ms wait, both stored as strings and typed LONG.
        result.put("nbRuns", CustomFieldTemplateUtils.buildCF("nbRuns", "Nb of parallel executions", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:2", "-1", "JobInstance_CalculConsoJob"));
        result.put("waitingMillis", CustomFieldTemplateUtils.buildCF("waitingMillis", "Waiting before next launch (ms)", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:3", "0", "JobInstance_CalculConsoJob"));
        return result;
    }
}
