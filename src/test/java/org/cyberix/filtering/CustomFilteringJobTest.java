/*
 * Runs CustomFilteringJob through the platform job service and checks its counters and its effect
 * on ao_prm rows. Each test inserts PRM rows tagged with a per-instance lot. It then configures a
 * job instance whose script is PostePrmScript with a poste variable of P1, starts it through the
 * API launcher, and polls the result until it is no longer running. One test selects rows with a
 * JPQL filter and repeats the job. The other uses a native query whose result shrinks as rows are
 * processed.
 */
package org.cyberix.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.filter.Filter;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.rfp.Prm;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.filter.FilterService;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** CustomFilteringJob run as a platform job: the selected records go to the configured script. */
class CustomFilteringJobTest extends ContainerTest {

    @Inject
    private FilterService filterService;
    @Inject
    private JobExecutionService jobExecutionService;
    @Inject
    private JobExecutionResultService jobExecutionResultService;

    /**
     * A random lot per test instance, so queries and assertions only see this test's rows.
     */
    private final String lot = "LOT_" + UUID.randomUUID().toString().substring(0, 8);

    @Test
    void filterSelectsTheRecordsThatTheScriptProcessesTheSameOnEveryRun() throws Exception {
        prms("A", "B", "C", "X");
        Filter filter = new Filter();
        filter.setCode("F_" + lot);
        filter.setQuery("select p from Prm p where p.lot = '" + lot + "'");
        inTransaction(() -> {
            filterService.create(filter);
            return null;
        });

        // Four runs, each with nbRuns 2. The filter does not depend on the poste, so every run
        // sees all four rows again, with three processed and X in error each time.
        for (int run = 0; run < 4; run++) {
            JobExecutionResultImpl result = runJob(Map.of("CustomFilteringJob_filter", new EntityReferenceWrapper(Filter.class.getName(), filter.getCode()),
                "nbRuns", 2L));

            assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus());
            assertEquals(4, result.getNbItemsToProcess());
            assertEquals(3, result.getNbItemsCorrectlyProcessed());
            assertEquals(1, result.getNbItemsProcessedWithError());
        }
        // X, refused after the script set its poste, keeps none
        assertEquals(List.of(lot + "A", lot + "B", lot + "C"), postes("P1"));
    }

    @Test
    void nonIdempotentQueryIsReadAgainUntilNoRecordIsLeft() throws Exception {
        prms("A", "B", "C");

        // The query only picks rows with no poste yet, so each processed row leaves the selection.
        // With batch size 1, all three rows must still be processed in one run. The
        // qp_lots_strings name in the query is also a key of the variables map set in runJob,
        // where it maps to the lot.
        JobExecutionResultImpl result = runJob(Map.of("CustomFilteringJob_nativeQuery",
            "select * from ao_prm where prm_lot in ('qp_lots_strings') and prm_poste is null order by prm_id",
            "CustomFilteringJob_targetEntityClass", Prm.class.getName(), "nbRuns", 1L, "CustomFilteringJob_batchSize", 1L));

        assertEquals(3, result.getNbItemsToProcess());
        assertEquals(3, result.getNbItemsCorrectlyProcessed());
        assertEquals(List.of(lot + "A", lot + "B", lot + "C"), postes("P1"));
    }

    private void prms(String... suffixes) throws Exception {
        for (String suffix : suffixes) {
            // Each row gets a sequence id and a reference made of lot and suffix, with no poste.
            sql("insert into ao_prm (prm_id, prm_reference, prm_lot, prm_archived) values (nextval('ao_prm_seq'), ?, ?, false)", lot + suffix, lot);
        }
    }

    private List<Object> postes(String poste) throws Exception {
        // References are returned sorted, so the expected lists are alphabetical.
        return sql("select prm_reference from ao_prm where prm_lot = ? and prm_poste = ? order by prm_reference", lot, poste).stream()
            .map(row -> row.get("prm_reference")).collect(java.util.stream.Collectors.toList());
    }

    private JobExecutionResultImpl runJob(Map<String, Object> values) throws Exception {
        JobInstance instance = new JobInstance();
        instance.setCode("FILTERING_" + UUID.randomUUID());
        instance.setJobTemplate("CustomFilteringJob");
        // Defaults shared by both tests are the script, the variable name each record is given,
        // and the variables map. The values applied after them can add or replace entries.
        instance.setCfValue("CustomFilteringJob_script", new EntityReferenceWrapper(ScriptInstance.class.getName(), PostePrmScript.class.getName()));
        instance.setCfValue("CustomFilteringJob_recordVariableName", "prm");
        instance.setCfValue("CustomFilteringJob_variables", Map.of("poste", "P1", "qp_lots_strings", lot));
        values.forEach(instance::setCfValue);
        // The instance is committed before execution so the job service can load it.
        inTransaction(() -> {
            filterService.getEntityManager().persist(instance);
            return null;
        });
        Long resultId = jobExecutionService.executeJob(instance, Map.of(), JobLauncherEnum.API);
        // Polls up to 300 times, 100 ms apart, about 30 seconds in all, before failing.
        for (int i = 0; i < 300; i++) {
            JobExecutionResultImpl result = jobExecutionResultService.findById(resultId);
            if (result.getStatus() != JobExecutionResultStatusEnum.RUNNING) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job still running");
    }
}
