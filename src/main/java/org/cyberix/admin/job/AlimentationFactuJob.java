/*
 * Invoicing-category job with no custom fields of its own; it delegates each run to
 * AlimentationFactuJobBean, passing the result and the instance.
 */
package org.cyberix.admin.job;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.jobBean.AlimentationFactuJobBean;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class AlimentationFactuJob extends Job {

	@Inject
	private AlimentationFactuJobBean jobBean;

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.INVOICING;
	}

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {

		// Any exception, a BusinessException included, is wrapped in a new BusinessException, so
		// execute has a single failure type.
		try {
			jobBean.execute(result, jobInstance);

		} catch (Exception e) {
			throw new BusinessException(e);
		}
		return result;
	}
}
