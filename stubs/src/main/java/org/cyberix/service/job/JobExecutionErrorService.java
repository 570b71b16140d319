/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.job;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.base.PersistenceService;

/** The per-entity failures of a job instance's runs. */
@Stateless
public class JobExecutionErrorService extends PersistenceService<JobExecutionError> {

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void purgeJobErrors(JobInstance jobInstance) {
        entityManager.createQuery("delete from JobExecutionError e where e.jobInstance.id = :id").setParameter("id", jobInstance.getId()).executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void registerJobError(JobInstance jobInstance, Long entityId, Exception error) {
        JobExecutionError jobError = new JobExecutionError();
        jobError.setJobInstance(entityManager.getReference(JobInstance.class, jobInstance.getId()));
        jobError.setEntityId(entityId);
        jobError.setMessage(error.getMessage());
        entityManager.persist(jobError);
    }
}
