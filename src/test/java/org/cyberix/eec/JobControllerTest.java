/*
 * Tests the job execution endpoint. One test inserts a job_instance with template
 * RecognizeRevenueJob, runs it by POST, and polls job_execution until the status leaves RUNNING,
 * expecting COMPLETED. The other test checks that an unknown code answers 500 with "jobInstance"
 * in the body.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Running a job instance by code: POST /extended/job/{code}/execute. */
class JobControllerTest extends EecTest {

    @Test
    void runsTheJobInstanceOfThatCodeAndAnswersTheExecutionId() throws Exception {
        String code = "JOB" + uid();
        sql("insert into job_instance(id, code, job_template, disabled) values (nextval('job_instance_seq'), ?, 'RecognizeRevenueJob', false)", code);

        // a JSON number is taken as the type of the job's custom field (nbRuns: LONG)
        HttpResponse<String> response = http("POST", "/extended/job/" + code + "/execute", "{\"nbRuns\":2}");

        assertEquals(200, response.statusCode());
        // The body is only the execution id as a plain number.
        long executionId = Long.parseLong(response.body());
        String status = "RUNNING";
        // Polls up to 100 times every 100 ms, about 10 seconds in all. If no execution row is
        // found, one gives null and the chained get throws.
        for (int i = 0; i < 100 && "RUNNING".equals(status); i++) {
            Thread.sleep(100);
            status = (String) one("select e.status from job_execution e join job_instance j on j.id = e.job_instance_id where e.id = ? and j.code = ?",
                    executionId, code).get("status");
        }
        assertEquals("COMPLETED", status);
    }

    @Test
    void anUnknownJobCodeAnswersAnError() throws Exception {
        // The uid suffix keeps the code from matching any real instance.
        HttpResponse<String> response = http("POST", "/extended/job/INCONNU" + uid() + "/execute", "{\"billingCycleId\":1}");

        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("jobInstance"));
    }
}
