/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.math.RoundingMode;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;

/**
 * Each OPEN wallet operation (of the cycle billingCycleId, when given) becomes an OPEN rated transaction
 * with its amounts; the operation becomes TREATED. One transaction per operation.
 */
@Stateless
public class RatedTransactionsJob extends Job {

    @PersistenceContext
    private EntityManager em;

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        Number billingCycleId = (Number) getParamOrCFValue(jobInstance, "billingCycleId");
        TypedQuery<Long> query = em.createQuery("select w.id from WalletOperation w where w.status = :status"
            + (billingCycleId == null ? "" : " and w.subscription.billingCycle.id = :cycle") + " order by w.id", Long.class)
            .setParameter("status", WalletOperationStatusEnum.OPEN);
        if (billingCycleId != null) {
            query.setParameter("cycle", billingCycleId.longValue());
        }
        List<Long> ids = query.getResultList();
        result.setNbItemsToProcess(ids.size());
        iteratorBasedJobProcessing.processItems(result, new SynchronizedIterator<>(ids), (Long id, JobExecutionResultImpl r) -> {
            toRatedTransaction(em.find(WalletOperation.class, id));
            r.registerSucces();
        }, null, null, 1, 0, true, true);
        return result;
    }

    private void toRatedTransaction(WalletOperation wo) {
        RatedTransaction rt = new RatedTransaction();
        rt.setCode(wo.getCode());
        rt.setDescription(wo.getDescription());
        rt.setSubscription(wo.getSubscription());
        rt.setServiceInstance(wo.getServiceInstance());
        rt.setChargeInstance(wo.getChargeInstance());
        rt.setEdr(wo.getEdr());
        rt.setUsageDate(wo.getOperationDate());
        rt.setStartDate(wo.getStartDate());
        rt.setEndDate(wo.getEndDate());
        rt.setQuantity(wo.getQuantity());
        rt.setAmountWithoutTax(wo.getAmountWithoutTax());
        rt.setAmountWithTax(wo.getAmountWithTax());
        rt.setAmountTax(wo.getAmountTax());
        rt.setTax(wo.getTax());
        if (wo.getQuantity() != null && wo.getQuantity().signum() != 0 && wo.getAmountWithoutTax() != null) {
            rt.setUnitAmountWithoutTax(wo.getAmountWithoutTax().divide(wo.getQuantity(), 12, RoundingMode.HALF_UP));
        }
        rt.setParameter1(wo.getParameter1());
        rt.setStatus(RatedTransactionStatusEnum.OPEN);
        em.persist(rt);
        wo.setRatedTransaction(rt);
        wo.setStatus(WalletOperationStatusEnum.TREATED);
    }
}
