/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.RatingException;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.model.billing.UsageChargeInstance;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.rating.EDRStatusEnum;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.job.Job;

/**
 * Usage rating: each OPEN EDR (of the cycle billingCycleId, dated before endDate, when given) becomes a
 * wallet operation of the subscription's usage charge whose filter matches the EDR's first parameter,
 * priced by the charge's price plan; the EDR becomes RATED. One transaction per EDR.
 */
@Stateless
public class UsageRatingJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Inject
    private WalletOperationService walletOperationService;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        Number billingCycleId = (Number) getParamOrCFValue(jobInstance, "billingCycleId");
        Date endDate = (Date) getParamOrCFValue(jobInstance, "endDate");
        TypedQuery<Long> query = em.createQuery("select e.id from EDR e where e.status = :status"
            + (billingCycleId == null ? "" : " and e.subscription.billingCycle.id = :cycle") + (endDate == null ? "" : " and e.eventDate < :end")
            + " order by e.id", Long.class).setParameter("status", EDRStatusEnum.OPEN);
        if (billingCycleId != null) {
            query.setParameter("cycle", billingCycleId.longValue());
        }
        if (endDate != null) {
            query.setParameter("end", endDate);
        }
        List<Long> ids = query.getResultList();
        result.setNbItemsToProcess(ids.size());
        iteratorBasedJobProcessing.processItems(result, new SynchronizedIterator<>(ids), (Long id, JobExecutionResultImpl r) -> {
            rate(em.find(EDR.class, id));
            r.registerSucces();
        }, null, null, 1, 0, true, true);
        return result;
    }

    private void rate(EDR edr) {
        UsageChargeInstance charge = em.createQuery("select c from UsageChargeInstance c, UsageChargeTemplate t where c.chargeTemplate = t"
            + " and c.subscription = :subscription and (t.filterParam1 is null or t.filterParam1 = :param1) order by c.id", UsageChargeInstance.class)
            .setParameter("subscription", edr.getSubscription()).setParameter("param1", edr.getParameter1()).getResultList()
            .stream().findFirst().orElseThrow(() -> new RatingException("EDR " + edr.getId() + ": no usage charge for " + edr.getParameter1()));
        WalletOperation wo = new WalletOperation();
        wo.setCode(charge.getCode());
        wo.setDescription(charge.getDescription());
        wo.setEdr(edr);
        wo.setSubscription(edr.getSubscription());
        wo.setChargeInstance(charge);
        wo.setServiceInstance(charge.getServiceInstance());
        wo.setBillingAccount(edr.getSubscription().getUserAccount().getBillingAccount());
        wo.setSeller(edr.getSubscription().getSeller());
        wo.setOperationDate(edr.getEventDate());
        wo.setStartDate(edr.getEventDate());
        wo.setEndDate(edr.getEventDate());
        wo.setQuantity(edr.getQuantity());
        wo.setParameter1(edr.getParameter1());
        em.persist(wo);
        walletOperationService.rate(wo);
        edr.setWalletOperation(wo);
        edr.setStatus(EDRStatusEnum.RATED);
    }
}
