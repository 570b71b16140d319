/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.job;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.base.PersistenceService;

/** Job execution results. */
@Stateless
public class JobExecutionResultService extends PersistenceService<JobExecutionResultImpl> {

    /** Saves the result in its own transaction, so its progress is visible at once. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public JobExecutionResultImpl persistResult(JobExecutionResultImpl result) {
        if (result.getId() == null) {
            entityManager.persist(result);
            return result;
        }
        JobExecutionResultImpl saved = entityManager.merge(result);
        return saved;
    }
}
