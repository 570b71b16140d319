/*
 * Sets the SEND_STATUS custom field to SENT on each billing run whose id comes from
 * findByAllInvoiceSent. Each id is loaded, updated and counted once, and all of this happens
 * inside one new transaction.
 */
package org.cyberix.admin.job.updatecfbillingrunjob;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.List;

import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.billing.impl.BillingRunService;

@Stateless
public class BillingRunCfUpdateJobBean extends BaseJobBean {

	@Inject
	private BillingRunServiceIngenico billingRunServiceIngenico;
	@Inject
	private BillingRunService billingRunService;

	/**
	 * Because every run is updated in the same transaction, a runtime exception on any run rolls
	 * back the updates made to the other runs in this call.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {

		// If this list is empty, nothing is updated and the processed count does not change.
		List<Long> billingRuns = billingRunServiceIngenico.findByAllInvoiceSent();

		billingRuns.forEach(brId -> {
			BillingRun br = billingRunService.findById(brId);
			// customFieldInstanceService is inherited from BaseJobBean.
			customFieldInstanceService.setCFValue(br, "SEND_STATUS", "SENT");
			billingRunService.update(br);
			// Each id adds exactly 1, so three ids give a count of 3.
			jobExecutionResult.addNbItemsCorrectlyProcessed(1L);
		});
	}
}
