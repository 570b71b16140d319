/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.billing;

import java.util.List;

import javax.persistence.EntityManager;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.jobs.JobInstance;

/** The billing runs a billing-run job works on. */
final class BillingRuns {

    private BillingRuns() {
    }

    /** The run given as billingRunId, else every run in the status the job takes; with their cycle. */
    static List<BillingRun> toProcess(EntityManager em, JobInstance jobInstance, BillingRunStatusEnum status) {
        Number billingRunId = (Number) jobInstance.getParamValue("billingRunId");
        String select = "select r from BillingRun r join fetch r.billingCycle where ";
        if (billingRunId != null) {
            return em.createQuery(select + "r.id = :id", BillingRun.class).setParameter("id", billingRunId.longValue()).getResultList();
        }
        return em.createQuery(select + "r.status = :status order by r.id", BillingRun.class).setParameter("status", status).getResultList();
    }
}
