/*
 * Starts a job instance through JobExecutionService with the API launcher, as the platform does,
 * then polls its execution result until it leaves RUNNING. Subclasses get the three injected
 * services and use run or waitFor.
 */
package org.cyberix.admin.job;

import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;
import org.cyberix.test.ContainerTest;

/** Runs a job instance the way the platform does and waits for its result. */
abstract class JobTestSupport extends ContainerTest {

    @Inject
    protected JobInstanceService jobInstanceService;

    @Inject
    protected JobExecutionService jobExecutionService;

    @Inject
    protected JobExecutionResultService jobExecutionResultService;

    /**
     * Finds the instance by code. The returned result id is what waitFor polls.
     */
    protected JobExecutionResultImpl run(String jobCode, Map<String, Object> params) throws Exception {
        Long resultId = jobExecutionService.executeJob(jobInstanceService.findByCode(jobCode), params, JobLauncherEnum.API);
        return waitFor(resultId);
    }

    protected JobExecutionResultImpl waitFor(Long resultId) throws Exception {
        // Polls up to 600 times with 100 ms sleeps, about 60 seconds, before failing the test with
        // the result id.
        for (int i = 0; i < 600; i++) {
            JobExecutionResultImpl result = jobExecutionResultService.findById(resultId);
            if (result.getStatus() != JobExecutionResultStatusEnum.RUNNING) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job still running: " + resultId);
    }
}
