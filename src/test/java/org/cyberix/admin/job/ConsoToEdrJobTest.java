/*
 * Checks the job that turns a consumption waiting to be valued into one rating EDR per day of its
 * period. Each test builds its own job instance, billing cycle, subscription and a 310 kWh January
 * consumption through consoOfJanuary. It then launches the job the way the platform does, waits
 * for the result through JobTestSupport, and reads ct_conso and rating_edr back with SQL. The
 * three tests differ only in where the billing cycle comes from: a parameter, no parameter map at
 * all, or the instance's custom field values.
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;
import org.junit.jupiter.api.Test;

import eec.epi.Utils;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

class ConsoToEdrJobTest extends JobTestSupport {

    @Test
    void spreadsTheConsumptionOverItsDaysAsEdrs() throws Exception {
        Object[] ids = consoOfJanuary();

        // a number from a JSON body arrives as an Integer
        JobExecutionResultImpl result = run((String) ids[0], Map.of("billingCycleId", ((Long) ids[1]).intValue()));

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        assertEquals(1, result.getNbItemsCorrectlyProcessed());
        assertEquals("VALORISEE", sql("select statut from ct_conso where id = ?", ids[2]).get(0).get("statut"));
        // origin_record holds the conso id as text, hence toString. Ordering by event_date makes
        // index 0 the first day of the period.
        List<Map<String, Object>> edrs = sql("select quantity, parameter_1, subscription_id from rating_edr where origin_record = ? order by event_date", ids[2].toString());
        // 1 Jan to 1 Feb 2024 is 31 days, so there is one EDR per day.
        assertEquals(31, edrs.size());
        assertEquals("EA", edrs.get(0).get("parameter_1"));
        assertEquals(ids[3], edrs.get(0).get("subscription_id"));
        // 310 kWh over 31 days gives 10 per day. compareTo ignores scale, so 10 stored with any
        // number of decimals passes.
        assertEquals(0, new BigDecimal("10.00000000").compareTo((BigDecimal) edrs.get(0).get("quantity")));
    }

    @Test
    void runsWithoutAnyParameter() throws Exception {
        Object[] ids = consoOfJanuary();

        // A null parameter map is passed straight to executeJob, unlike run, which always hands
        // over a map.
        JobExecutionResultImpl result = waitFor(jobExecutionService.executeJob(jobInstanceService.findByCode((String) ids[0]), null,
            org.cyberix.model.jobs.JobLauncherEnum.API));

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        assertEquals("VALORISEE", sql("select statut from ct_conso where id = ?", ids[2]).get(0).get("statut"));
    }

    @Test
    void anEmptyBodyLeavesTheCycleToTheInstancesCustomFields() throws Exception {
        Object[] ids = consoOfJanuary();
        // A second consumption on another cycle, used to show that the run is restricted to the
        // configured cycle.
        Object[] otherCycle = consoOfJanuary();
        // Stores the cycle id as a custom field value of type long under billingCycleId, so the
        // job reads it from the instance when the request body has none.
        sql("update job_instance set cf_values = cast(? as jsonb) where code = ?", "{\"billingCycleId\":[{\"long\":" + ids[1] + "}]}", ids[0]);

        JobExecutionResultImpl result = run((String) ids[0], Map.of());

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        assertEquals("VALORISEE", sql("select statut from ct_conso where id = ?", ids[2]).get(0).get("statut"));
        // The other cycle's consumption is still untouched, which proves the cycle from cf_values
        // limited the run.
        assertEquals("A_VALORISER", sql("select statut from ct_conso where id = ?", otherCycle[2]).get(0).get("statut"));
    }

    /** [job code, cycle id, conso id, subscription id] of 310 kWh from 1 Jan to 1 Feb 2024. */
    private Object[] consoOfJanuary() throws Exception {
        String jobCode = unique("ConsoToEdr");
        // The whole graph is persisted in one transaction, and only ids leave it, so the job reads
        // committed rows.
        return inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            jobInstance(em, jobCode, "ConsoToEdrJob", null);
            BillingCycle cycle = billingCycle(em);
            Pds pds = pds(em);
            Compteur compteur = compteur(em, 1);
            Subscription subscription = subscription(em, cycle, offer(em, unique("OFFRE_BT"), "BT"), Utils.generateDate(2024, 1, 1), pds);
            Releve previous = releve(em, pds, compteur, Utils.generateDate(2024, 1, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1000);
            Releve current = releve(em, pds, compteur, Utils.generateDate(2024, 2, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1310);
            // The quantity 310 matches the two BASE readings, 1310 − 1000, on a meter with
            // coefficient 1.
            return new Object[] { jobCode, cycle.getId(), conso(em, previous, current, TypeConso.ENERGIE_ACTIVE, "310").getId(), subscription.getId() };
        });
    }
}
