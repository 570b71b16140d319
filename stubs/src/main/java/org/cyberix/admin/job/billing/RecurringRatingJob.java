/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.RecurringRatingService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.job.Job;

/**
 * Recurring rating: every recurring charge (of the cycles listed in rateBC, when given) not yet charged up
 * to rateUntilDate gets one wallet operation per monthly period from the date it is charged to, priced by
 * its price plan, and is then charged to the end of the last period. One transaction per charge.
 */
@Stateless
public class RecurringRatingJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Inject
    private WalletOperationService walletOperationService;

    @Inject
    private RecurringRatingService recurringRatingService;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        Date rateUntilDate = (Date) getParamOrCFValue(jobInstance, "rateUntilDate");
        if (rateUntilDate == null) {
            throw new BusinessException("rateUntilDate is required");
        }
        List<?> cycles = (List<?>) getParamOrCFValue(jobInstance, "rateBC");
        TypedQuery<Long> query = em.createQuery("select c.id from RecurringChargeInstance c where coalesce(c.chargedToDate, c.subscriptionDate) < :until"
            + (cycles == null ? "" : " and c.subscription.billingCycle.code in :cycles") + " order by c.id", Long.class).setParameter("until", rateUntilDate);
        if (cycles != null) {
            query.setParameter("cycles", cycles.stream().map(cycle -> ((EntityReferenceWrapper) cycle).getCode()).collect(Collectors.toList()));
        }
        List<Long> ids = query.getResultList();
        result.setNbItemsToProcess(ids.size());
        iteratorBasedJobProcessing.processItems(result, new SynchronizedIterator<>(ids), (Long id, JobExecutionResultImpl r) -> {
            rate(em.find(RecurringChargeInstance.class, id), rateUntilDate);
            r.registerSucces();
        }, null, null, 1, 0, true, true);
        return result;
    }

    private void rate(RecurringChargeInstance charge, Date rateUntilDate) {
        Date from = charge.getChargedToDate() != null ? charge.getChargedToDate() : charge.getSubscriptionDate();
        while (from.before(rateUntilDate)) {
            Date to = recurringRatingService.getRecurringPeriodEndDate(charge, from);
            WalletOperation wo = new WalletOperation();
            wo.setCode(charge.getCode());
            wo.setDescription(charge.getDescription());
            wo.setSubscription(charge.getSubscription());
            wo.setChargeInstance(charge);
            wo.setServiceInstance(charge.getServiceInstance());
            wo.setBillingAccount(charge.getSubscription().getUserAccount().getBillingAccount());
            wo.setSeller(charge.getSubscription().getSeller());
            wo.setOperationDate(from);
            wo.setStartDate(from);
            wo.setEndDate(to);
            BigDecimal quantity = charge.getServiceInstance() == null ? null : charge.getServiceInstance().getQuantity();
            wo.setQuantity(quantity == null ? BigDecimal.ONE : quantity);
            em.persist(wo);
            walletOperationService.rate(wo);
            charge.advanceChargeDates(from, to, to);
            from = to;
        }
    }
}
