/*
 * Mediation-category job that delegates each run to ConsoToEdrJobBean with the result and the
 * instance, wrapping any failure in a BusinessException. It declares a billing cycle id and an end
 * date for its instances.
 */
package org.cyberix.admin.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.admin.jobBean.ConsoToEdrJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class ConsoToEdrJob extends Job {

	@Inject
	private ConsoToEdrJobBean consoToEdrJobBean;

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.MEDIATION;
	}

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        // This label is looked up in resourceMessages under jobExecution.billingCycleId, while the
        // end date label is a fixed English string; neither field has a default.
        result.put("billingCycleId", CustomFieldTemplateUtils.buildCF("billingCycleId", resourceMessages.getString("jobExecution.billingCycleId"), CustomFieldTypeEnum.LONG, "tab:Configuration:0;field:0", null, "JobInstance_ConsoToEdrJob"));
        // The layout codes here have no fieldGroup part, unlike those of the CalculConso jobs.
        result.put("endDate", CustomFieldTemplateUtils.buildCF("endDate", "End date", CustomFieldTypeEnum.DATE, "tab:Configuration:0;field:1", null, "JobInstance_ConsoToEdrJob"));
        return result;
    }

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {

		try {
			// The bean fills the same result object that is returned afterwards.
			consoToEdrJobBean.execute(result, jobInstance);
		} catch (Exception e) {
			throw new BusinessException(e);
		}

		return result;
	}


}
