package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Running a job instance by code: POST /extended/job/{code}/execute. */
class JobControllerTest extends EecTest {

    @Test
    void anUnknownJobCodeAnswersAnError() throws Exception {
        HttpResponse<String> response = http("POST", "/extended/job/INCONNU" + uid() + "/execute", "{\"billingCycleId\":1}");

        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("jobInstance"));
    }
}
