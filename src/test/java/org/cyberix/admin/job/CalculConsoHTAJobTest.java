/*
 * Tests the HTA consumption job on two HTA readings, 1 January and 1 February 2024, taken on a
 * meter of coefficient 10. The readings cover active, reactive and injected energy, and February
 * adds a reached power. A buy-back service instance with test-chosen dates decides whether
 * production is computed. runOnHtaReadings builds the data, runs the job for the cycle up to 15
 * February, and returns the resulting consumption quantities keyed by type.
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.pds.Pds;
import org.junit.jupiter.api.Test;

import eec.epi.Utils;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

class CalculConsoHTAJobTest extends JobTestSupport {

    @Test
    void computesEnergiesCosPhiPowerAndProductionScaledByTheMeterCoefficient() throws Exception {
        Map<String, BigDecimal> consos = runOnHtaReadings(Utils.generateDate(2023, 12, 1), null);

        // Active energy is (2000 − 1000) × 10 = 10000.
        assertEquals(0, new BigDecimal("10000").compareTo(consos.get("ENERGIE_ACTIVE")));
        // Reactive energy is (1400 − 500) × 10 = 9000.
        assertEquals(0, new BigDecimal("9000").compareTo(consos.get("ENERGIE_REACTIVE")));
        // 10000 / √(10000² + 9000²) ≈ 0.7433, kept to two decimals as 0.74.
        assertEquals(0, new BigDecimal("0.74").compareTo(consos.get("COSINUS_PHI")));
        // 300 is the PA value of the February reading.
        assertEquals(0, new BigDecimal("300").compareTo(consos.get("PUISSANCE_MAX_ATTEINTE_KW")));
        // 300 / 0.74 ≈ 405.4, kept as the whole number 405.
        assertEquals(0, new BigDecimal("405").compareTo(consos.get("PUISSANCE_MAX_ATTEINTE_KVA")));
        // Production is the injected energy: (150 − 100) × 10 = 500.
        assertEquals(0, new BigDecimal("500").compareTo(consos.get("PRODUCTION")));
    }

    @Test
    void noProductionBeforeTheBuyBackStarts() throws Exception {
        // The buy-back only starts on 15 January, after the first reading. No PRODUCTION
        // consumption is made, and the other five types remain.
        Map<String, BigDecimal> consos = runOnHtaReadings(Utils.generateDate(2024, 1, 15), Utils.generateDate(2024, 12, 31));

        assertEquals(null, consos.get("PRODUCTION"));
        assertEquals(5, consos.size());
    }

    /** Two HTA readings (1 Jan, 1 Feb 2024) on a meter of coefficient 10, a buy-back over the given dates (end may be null). */
    private Map<String, BigDecimal> runOnHtaReadings(Date buyBackStart, Date buyBackEnd) throws Exception {
        String jobCode = unique("CalculConsoHTA");
        Object[] ids = inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            jobInstance(em, jobCode, "CalculConsoHTAJob", null);
            BillingCycle cycle = billingCycle(em);
            Pds pds = pds(em);
            // A coefficient of 10, which multiplies every energy difference above.
            Compteur compteur = compteur(em, 10);
            Subscription subscription = subscription(em, cycle, offer(em, unique("OFFRE_HTA"), "HTA"), Utils.generateDate(2024, 1, 1), pds);
            ServiceInstance rachat = new ServiceInstance();
            // This service code marks the buy-back, and its subscription and termination dates
            // come from the caller.
            rachat.setCode("PROD_RACHAT_EAi");
            rachat.setSubscription(subscription);
            rachat.setSubscriptionDate(buyBackStart);
            rachat.setTerminationDate(buyBackEnd);
            em.persist(rachat);
            releve(em, pds, compteur, Utils.generateDate(2024, 1, 1), TypeEnergie.HTA, OrigineReleve.MAREL,
                NatureMesure.EA, PosteHorosaisonnier.BASE, 1000, NatureMesure.ER, PosteHorosaisonnier.BASE, 500, NatureMesure.EAi, PosteHorosaisonnier.BASE, 100);
            releve(em, pds, compteur, Utils.generateDate(2024, 2, 1), TypeEnergie.HTA, OrigineReleve.MAREL,
                NatureMesure.EA, PosteHorosaisonnier.BASE, 2000, NatureMesure.ER, PosteHorosaisonnier.BASE, 1400, NatureMesure.EAi, PosteHorosaisonnier.BASE, 150,
                NatureMesure.PA, PosteHorosaisonnier.BASE, 300);
            // The transaction returns the cycle id for the job parameters and the Pds business id
            // for the final query.
            return new Object[] { cycle.getId(), pds.getIdPds() };
        });

        // The job needs both billingCycleId and endDate, and 15 February lies after both readings.
        JobExecutionResultImpl result = run(jobCode, Map.of("billingCycleId", ids[0], "endDate", Utils.generateDate(2024, 2, 15)));

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus());
        assertEquals(1, result.getNbItemsCorrectlyProcessed(), String.valueOf(result.getErrors()));
        // A consumption can match both its current and its previous measure, so distinct keeps one
        // row per consumption. Two consumptions of the same type would still make toMap throw on
        // the duplicate key.
        return sql("select distinct c.id, c.type_conso, c.quantite from ct_conso c join ct_mesure m on m.id in (c.current_mesure_id, c.prev_mesure_id)"
            + " join ct_releve r on r.id = m.releve_id join ct_pds p on p.id = r.pds_id where p.id_pds = ?", ids[1])
            .stream().collect(Collectors.toMap(row -> (String) row.get("type_conso"), row -> (BigDecimal) row.get("quantite")));
    }
}
