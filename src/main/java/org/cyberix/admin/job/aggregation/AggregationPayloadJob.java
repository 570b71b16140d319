/*
 * Declares a stateless job that hands each run to AggregationPayloadJobBean and returns the same
 * result object it was given, so the counts and reports the bean writes are what the caller sees.
 * It also defines the three configuration fields the bean later reads by code: the run count, a
 * semicolon-separated seller list and the billing period start day.
 */
package org.cyberix.admin.job.aggregation;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class AggregationPayloadJob extends Job {

	/**
	 * Every template below carries this applies-to value, which ties the fields to instances of
	 * this job.
	 */
	private static final String APPLIES_TO_NAME = "JobInstance_AggregationPayloadJob";

	@Inject
	private AggregationPayloadJobBean aggregationPayloadJobBean;

	/**
	 * Marked NEVER, so it must be entered with no active transaction; the bean processes each
	 * invoice in a new transaction of its own.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		aggregationPayloadJobBean.execute(result, jobInstance);
		return result;
	}

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.MEDIATION;
	}

	@Override
	public Map<String, CustomFieldTemplate> getCustomFields() {

		Map<String, CustomFieldTemplate> result = new HashMap<>();

		CustomFieldTemplate nbRuns = new CustomFieldTemplate();
		nbRuns.setCode("nbRuns");
		nbRuns.setAppliesTo(APPLIES_TO_NAME);
		nbRuns.setActive(true);
		nbRuns.setDescription(resourceMessages.getString("jobExecution.nbRuns"));
		nbRuns.setFieldType(CustomFieldTypeEnum.LONG);
		nbRuns.setValueRequired(false);
		// The default of 1 matches the bean's fallback when no value is set, and -1 there means
		// one run per available processor.
		nbRuns.setDefaultValue("1");
		// Field indexes 0, 1 and 2 order the three fields on the Configuration tab.
		nbRuns.setGuiPosition("tab:Configuration:0;field:0");
		result.put("nbRuns", nbRuns);

		CustomFieldTemplate sellers = new CustomFieldTemplate();
		sellers.setCode("CF_SELLER_LIST");
		sellers.setAppliesTo(APPLIES_TO_NAME);
		sellers.setActive(true);
		// The bean splits this string on ';' into seller codes; left empty, the list holds a
		// single empty code.
		sellers.setDescription("Sellers to aggregate");
		sellers.setFieldType(CustomFieldTypeEnum.STRING);
		sellers.setValueRequired(false);
		sellers.setGuiPosition("tab:Configuration:0;field:1");
		result.put("CF_SELLER_LIST", sellers);

		CustomFieldTemplate billingPeriodStartDay = new CustomFieldTemplate();
		billingPeriodStartDay.setCode("CF_BILLING_PERIOD_START_DAY");
		billingPeriodStartDay.setAppliesTo(APPLIES_TO_NAME);
		billingPeriodStartDay.setActive(true);
		billingPeriodStartDay.setDescription("Billing period start day");
		billingPeriodStartDay.setFieldType(CustomFieldTypeEnum.LONG);
		billingPeriodStartDay.setValueRequired(false);
		// 25 is also the bean's fallback when the stored value is missing or is not a Number.
		billingPeriodStartDay.setDefaultValue("25");
		billingPeriodStartDay.setGuiPosition("tab:Configuration:0;field:2");
		result.put("CF_BILLING_PERIOD_START_DAY", billingPeriodStartDay);

		return result;
	}

}
