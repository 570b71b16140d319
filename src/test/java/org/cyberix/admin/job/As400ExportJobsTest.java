/*
 * Tests the AS400 export jobs against a local HTTP server. AccountingExportServer starts this
 * server once for the whole class and stops it after all tests. exportJob points each job
 * instance's wsUrl custom field at that server, with either the launch path it serves or a path it
 * does not. The tests check how the inclusive export period moves between runs and that a
 * non-success HTTP status fails the job.
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.cyberix.host.AccountingExportServer;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class As400ExportJobsTest extends JobTestSupport {

    private static HttpServer server;

    @BeforeAll
    static void startExportService() throws Exception {
        // Port 0 lets the system choose a free port, and exportJob reads the actual port back from
        // server.getAddress().
        server = AccountingExportServer.start("http://127.0.0.1:0/api/v1/job/launch");
    }

    @AfterAll
    static void stopExportService() {
        server.stop(0);
    }

    @Test
    void exportsFromTheDayOfTheLastSuccessfulRunToToday() throws Exception {
        String jobCode = exportJob("ExportFactuAs400Job", "/api/v1/job/launch");
        // Today's date is taken in the Pacific/Noumea zone, the date the job's report is expected
        // to print.
        String today = LocalDate.now(ZoneId.of("Pacific/Noumea")).toString();

        // Two runs back to back. The first has no earlier success, so it exports from 1900-01-01.
        // The second starts on today's date, the day the first run succeeded.
        JobExecutionResultImpl first = run(jobCode, null);
        JobExecutionResultImpl second = run(jobCode, null);

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, first.getStatus(), String.valueOf(first.getErrors()));
        assertEquals(1, first.getNbItemsCorrectlyProcessed());
        assertEquals("Inclusive export period: 1900-01-01 -> " + today + "\nexportAllFactuFromWsJob finished with success !", first.getReport());
        assertTrue(second.getReport().startsWith("Inclusive export period: " + today + " -> " + today), second.getReport());
    }

    @Test
    void aNonSuccessAnswerFailsTheJob() throws Exception {
        // The server answers "/nowhere" with 404, which the job reports as the failed export.
        String jobCode = exportJob("ExportFan350P1As400Job", "/nowhere");

        JobExecutionResultImpl result = run(jobCode, null);

        assertEquals(JobExecutionResultStatusEnum.FAILED, result.getStatus());
        assertEquals(0, result.getNbItemsCorrectlyProcessed());
        assertTrue(result.getErrors().get(0).startsWith("Échec de l'export AS400 exportFan350p1FromWsJob : HTTP 404"), result.getErrors().toString());
    }

    private String exportJob(String template, String path) throws Exception {
        String jobCode = unique(template);
        CustomFieldValues cfValues = new CustomFieldValues();
        // The URL is rebuilt from the port actually bound, so each test reaches the same server
        // instance.
        cfValues.setValue("wsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        inTransaction(() -> jobInstance(jobInstanceService.getEntityManager(), jobCode, template, cfValues));
        return jobCode;
    }
}
