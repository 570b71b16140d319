/*
 * Accounting-category job that hands each run to AlimentationComptaJobBean and declares three
 * numeric settings for its instances. Any exception from the bean, checked or unchecked, is
 * rethrown wrapped in a BusinessException.
 */
package org.cyberix.admin.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.utils.CustomFieldTemplateUtils;
import org.cyberix.admin.jobBean.AlimentationComptaJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class AlimentationComptaJob extends Job {

	@Inject
	private AlimentationComptaJobBean jobBean;


	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.ACCOUNTING;
	}

	@Override
	public Map<String, CustomFieldTemplate> getCustomFields() {
		Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
		// Defaults are given as strings: one run here, no wait in the next field, and 50
		// operations per transaction in the last.
		result.put(
			"nbRuns",
			CustomFieldTemplateUtils.buildCF(
				"nbRuns",
				"Nb of parallel executions",
				CustomFieldTypeEnum.LONG,
				"tab:Configuration:0;field:0",
				"1",
				"JobInstance_AlimentationComptaJob"));
		result.put(
			"waitingMillis",
			CustomFieldTemplateUtils.buildCF(
				"waitingMillis",
				"Waiting before next launch (ms)",
				CustomFieldTypeEnum.LONG,
				"tab:Configuration:0;field:1",
				"0",
				"JobInstance_AlimentationComptaJob"));
		// The 1–500 range appears only in the label text; this class neither reads nor checks the
		// value.
		result.put(
			"batchSize",
			CustomFieldTemplateUtils.buildCF(
				"batchSize",
				"Operations per transaction (1-500)",
				CustomFieldTypeEnum.LONG,
				"tab:Configuration:0;field:2",
				Long.toString(50L),
				"JobInstance_AlimentationComptaJob"));
		return result;
	}

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		// Even a BusinessException thrown by the bean is wrapped again, so callers find the bean's
		// exception as the cause.
		try {
			jobBean.execute(result, jobInstance);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
		// The returned result is the same object the bean filled in.
		return result;
	}
}
