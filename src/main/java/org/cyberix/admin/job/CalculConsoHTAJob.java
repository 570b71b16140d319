/*
 * Utility-category job that delegates to CalculConsoHTAJobBean and tolerates one kind of failure:
 * a transaction rollback that left no errors on the result. It declares a billing cycle, an end
 * date and two run-control settings, all placed in one configuration field group.
 */
package org.cyberix.admin.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.admin.jobBean.CalculConsoHTAJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class CalculConsoHTAJob extends Job {

	@Inject
	private CalculConsoHTAJobBean calculConsoHTAJobBean;

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.UTILS;
	}

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {

		try {
			calculConsoHTAJobBean.execute(result, jobInstance);
		} catch (Exception e) {
			// A rollback with an empty error list is swallowed, and the result is returned as the
			// bean left it. A rollback with recorded errors is wrapped and thrown, and so is any
			// other exception.
			if (!(e instanceof EJBTransactionRolledbackException) || !result.getErrors().isEmpty()) {
				throw new BusinessException(e);
			}
		}

		return result;
	}
    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        // billingCycleId and endDate have a null default, so a new instance has no value for
        // either.
        result.put("billingCycleId", CustomFieldTemplateUtils.buildCF("billingCycleId", "Billing cycle id", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:0", null, "JobInstance_CalculConsoHTAJob"));
        result.put("endDate", CustomFieldTemplateUtils.buildCF("endDate", "End date", CustomFieldTypeEnum.DATE, "tab:Configuration:0;fieldGroup:Configuration:0;field:1", null, "JobInstance_CalculConsoHTAJob"));
        // nbRuns defaults to -1 here, unlike the default of 1 in AlimentationComptaJob.
        result.put("nbRuns", CustomFieldTemplateUtils.buildCF("nbRuns", "Nb of parallel executions", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:2", "-1", "JobInstance_CalculConsoHTAJob"));
        result.put("waitingMillis", CustomFieldTemplateUtils.buildCF("waitingMillis", "Waiting before next launch (ms)", CustomFieldTypeEnum.LONG, "tab:Configuration:0;fieldGroup:Configuration:0;field:3", "0", "JobInstance_CalculConsoHTAJob"));
        return result;
    }
}
