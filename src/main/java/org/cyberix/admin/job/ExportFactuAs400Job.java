/*
 * Invoicing-category AS/400 export. The base class computes the period and reads the settings, and
 * this subclass forwards them unchanged to ExportFactuAs400JobBean and returns that bean's report.
 */
package org.cyberix.admin.job;

import java.time.LocalDate;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.jobBean.ExportFactuAs400JobBean;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;

/**
 * Job exporting invoicing data to the AS/400.
 */
@Stateless
public class ExportFactuAs400Job extends AbstractAs400ExportJob {
	@Inject
	private ExportFactuAs400JobBean jobBean;

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.INVOICING;
	}

	@Override
	protected String getJobTemplateCode() {
		// The base class appends this code to JobInstance_ to name the entity its two custom
		// fields apply to.
		return "ExportFactuAs400Job";
	}

	@Override
	protected String executeExport(String wsUrl, long requestTimeoutSeconds, LocalDate startDate, LocalDate endDate) throws BusinessException {
		return jobBean.execute(wsUrl, requestTimeoutSeconds, startDate, endDate);
	}
}
