/*
 * Reads job execution results through the entity manager of JobExecutionResultService. It finds a
 * result by id, the latest running execution of a job instance, and whether instances completed or
 * failed since a date. Both hasX methods delegate to countByStatusesSince, and the HQL queries
 * disable the Hibernate query cache so they read current rows.
 */
package org.cyberix.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.commons.utils.QueryBuilder;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.job.JobExecutionResultService;

@Stateless
public class CustomJobExecutionResultService extends PersistenceService<JobExecutionResultImpl> {

    @Inject
    private JobExecutionResultService jobExecutionResultService;

    /**
     * Returns null when no row has the id.
     */
    public JobExecutionResultImpl findJobExecutionResultNoCache(Long id) {
        try {
            return jobExecutionResultService.getEntityManager()
                    .createQuery("SELECT j FROM JobExecutionResultImpl j WHERE j.id = :id", JobExecutionResultImpl.class)
                    .setParameter("id", id)
                    .setHint("org.hibernate.cacheable", false)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public JobExecutionResultImpl findLastRunningExecutionByInstance(JobInstance jobInstance) {
        List<JobExecutionResultImpl> executionResults = findRunningExecutionByInstance(jobInstance);
        return (executionResults != null && !executionResults.isEmpty()) ? executionResults.get(0) : null;
    }

    /**
     * setMaxResults(1) caps the list at one row, the first in the builder's id ordering;
     * findLastRunningExecutionByInstance returns it or null.
     */
    public List<JobExecutionResultImpl> findRunningExecutionByInstance(JobInstance jobInstance) {
        QueryBuilder qb = new QueryBuilder(JobExecutionResultImpl.class, "j");
        qb.addCriterionEntity("jobInstance", jobInstance);
        qb.addCriterionEntity("status", JobExecutionResultStatusEnum.RUNNING);
        qb.addOrderCriterionAsIs("id", false);
        return qb.getQuery(jobExecutionResultService.getEntityManager()).setMaxResults(1).getResultList();
    }

    public boolean hasCompletedSince(JobInstance jobInstance, Date since) {
        return countByStatusesSince(Arrays.asList(jobInstance), Arrays.asList(JobExecutionResultStatusEnum.COMPLETED), since) > 0;
    }

    /**
     * Counts CANCELLED and SHUTDOWN executions as failures too.
     */
    public boolean hasFailedSince(List<JobInstance> jobInstances, Date since) {
        return countByStatusesSince(jobInstances, Arrays.asList(JobExecutionResultStatusEnum.FAILED,
                JobExecutionResultStatusEnum.CANCELLED, JobExecutionResultStatusEnum.SHUTDOWN), since) > 0;
    }

    /**
     * A null or empty instance list returns 0 without querying. The start date test is inclusive.
     */
    private long countByStatusesSince(List<JobInstance> jobInstances, List<JobExecutionResultStatusEnum> statuses, Date since) {
        if (jobInstances == null || jobInstances.isEmpty()) {
            return 0;
        }
        return jobExecutionResultService.getEntityManager()
                .createQuery("SELECT count(j) FROM JobExecutionResultImpl j WHERE j.jobInstance in :jobInstances"
                                + " AND j.status in :statuses AND j.startDate >= :since", Long.class)
                .setParameter("jobInstances", jobInstances)
                .setParameter("statuses", statuses)
                .setParameter("since", since)
                .setHint("org.hibernate.cacheable", false)
                .getSingleResult();
    }
}
