/*
 * Sets to zero the quantity of the "PR_SLM_SERVER" service instance on each subscription returned
 * by findSLMSubscriptionForReset. execute hands the inherited iterator-based runner two callbacks:
 * a data supplier that wraps the subscription ids in a SynchronizedIterator, and a per-item
 * handler that loads one subscription and updates its matching instance. The two remaining hooks
 * are passed as null. A subscription without such an instance raises BusinessApiException.
 */
package org.cyberix.admin.job.resetservicequantityjob;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;

/**
 * The Class ResetServiceQuantityJobBean.
 *
 */
@Stateless
public class ResetServiceQuantityJobBean extends IteratorBasedJobBean<Long> {

	@Inject
	private SubscriptionServiceIngenico subscriptionServiceIngenico;
	
	@Inject
	private SubscriptionService subscriptionService;

	@Inject
	private ServiceInstanceService serviceInstanceService;

	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
		super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::updateServiceQuantity, null, null);
	}

	/**
	 * Throws instead of recording into jobExecutionResult, which this method does not use.
	 */
	private void updateServiceQuantity(Long subscriptionId, JobExecutionResultImpl jobExecutionResult) {
		Subscription subscription = subscriptionService.findById(subscriptionId);
		// If several instances carry this code, only the first one in the collection's order is
		// reset.
		Optional<ServiceInstance> opt = subscription.getServiceInstances().stream()
										.filter(si -> "PR_SLM_SERVER".equals(si.getCode()))
										.findFirst();
		if (opt.isPresent()) {
			ServiceInstance serviceInstance = opt.get();
			serviceInstance.setQuantity(BigDecimal.valueOf(0));
			serviceInstanceService.update(serviceInstance);
		} else {
			throw new BusinessApiException("no SLM service instance for subscription : " + subscription.getCode());
		}
	}
	private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
		// Always returns a present Optional, even when no subscription qualifies.
		return Optional.of(new SynchronizedIterator<>(subscriptionServiceIngenico.findSLMSubscriptionForReset()));
	}
}
