/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.job;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches job instances: finds the Job bean named by the instance's job template, saves a
 * RUNNING result, runs the job in the background and saves its end; then launches the following job.
 */
@Stateless
public class JobExecutionService {

    private static final Logger log = LoggerFactory.getLogger(JobExecutionService.class);

    /** Ids of the job instances running in this node. */
    private static final Set<Long> RUNNING = ConcurrentHashMap.newKeySet();

    @Inject
    private BeanManager beanManager;

    @Inject
    private JobExecutionResultService jobExecutionResultService;

    @Resource
    private SessionContext sessionContext;

    /**
     * @param params values for this run only (read before the instance's custom fields), each taken
     *        as the type of the job's custom field of that name; null or empty: none
     * @return the id of the execution result
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Long executeJob(JobInstance jobInstance, Map<String, Object> params, JobLauncherEnum launcher) {
        Job job = getJob(jobInstance.getJobTemplate());
        jobInstance.setRunTimeValues(params == null || params.isEmpty() ? null : typedParams(job, params));
        jobInstance.setRunTimeCfValues(jobInstance.getCfValues());
        JobExecutionResultImpl result = jobExecutionResultService.persistResult(new JobExecutionResultImpl(jobInstance, launcher));
        result.setJobInstance(jobInstance);
        RUNNING.add(jobInstance.getId());
        sessionContext.getBusinessObject(JobExecutionService.class).runJob(job, jobInstance, result);
        return result.getId();
    }

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void runJob(Job job, JobInstance jobInstance, JobExecutionResultImpl result) {
        try {
            job.execute(jobInstance, result);
        } catch (Exception e) {
            log.error("Job {} failed", jobInstance.getCode(), e);
            result.registerError(String.valueOf(e.getMessage()));
            result.setStatus(JobExecutionResultStatusEnum.FAILED);
        } finally {
            RUNNING.remove(jobInstance.getId());
            BaseJobBean.requestToStopJobs.remove(jobInstance.getId());
            if (result.getStatus() == JobExecutionResultStatusEnum.RUNNING) {
                result.setStatus(JobExecutionResultStatusEnum.COMPLETED);
            }
            try {
                // The following job starts before this end is saved, so a chain always shows one of its jobs running.
                if (result.getStatus() == JobExecutionResultStatusEnum.COMPLETED && jobInstance.getFollowingJob() != null) {
                    executeJob(jobInstance.getFollowingJob(), null, JobLauncherEnum.JOB);
                }
            } finally {
                jobExecutionResultService.persistResult(result);
            }
        }
    }

    private Map<String, Object> typedParams(Job job, Map<String, Object> params) {
        Map<String, CustomFieldTemplate> fields = job.getCustomFields();
        Map<String, Object> typed = new HashMap<>(params);
        if (fields != null) {
            typed.replaceAll((code, value) -> fields.containsKey(code) ? BaseJobBean.typedValue(fields.get(code), value) : value);
        }
        return typed;
    }

    /** Asks a running job instance to stop at its next item. */
    public void stopJob(JobInstance jobInstance) {
        BaseJobBean.requestToStopJobs.put(jobInstance.getId(), Boolean.TRUE);
    }

    public boolean isJobCancelled(Long jobInstanceId) {
        return BaseJobBean.isJobRequestedToStop(jobInstanceId);
    }

    public boolean isJobRunningOnThis(Long jobInstanceId) {
        return RUNNING.contains(jobInstanceId) && !BaseJobBean.isJobRequestedToStop(jobInstanceId);
    }

    /** The deployed Job whose class's simple name is the template. */
    @SuppressWarnings("unchecked")
    public Job getJob(String jobTemplate) {
        for (Bean<?> bean : beanManager.getBeans(Job.class, new AnnotationLiteral<Any>() {
        })) {
            if (bean.getBeanClass().getSimpleName().equals(jobTemplate)) {
                CreationalContext<?> context = beanManager.createCreationalContext(bean);
                return (Job) beanManager.getReference(bean, Job.class, context);
            }
        }
        throw new BusinessException("No job named " + jobTemplate);
    }
}
