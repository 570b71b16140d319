/*
 * Tests the BT consumption job. Each test persists readings, meters and subscriptions through
 * ElecFixture in one transaction, then runs the job with a billing cycle id and an end date. The
 * first test checks the computed consumption, the reading statuses, the history row and the
 * reading-day custom field. The second links an August reading to a validated invoice through the
 * rating chain and checks the estimate made after it. The last test checks the error reported when
 * endDate is missing.
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Releve;
import org.junit.jupiter.api.Test;

import eec.epi.Utils;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

class CalculConsoJobTest extends JobTestSupport {

    @Test
    void computesTheConsumptionBetweenTwoReadings() throws Exception {
        String jobCode = unique("CalculConso");
        Object[] ids = inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            jobInstance(em, jobCode, "CalculConsoJob", null);
            BillingCycle cycle = billingCycle(em);
            Pds pds = pds(em);
            // A meter coefficient of 2, so the readings 1000 and 1250 give (1250 − 1000) × 2 =
            // 500.
            Compteur compteur = compteur(em, 2);
            Subscription subscription = subscription(em, cycle, offer(em, unique("OFFRE_BT"), "BT"), Utils.generateDate(2024, 1, 1), pds);
            releve(em, pds, compteur, Utils.generateDate(2024, 1, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1000);
            releve(em, pds, compteur, Utils.generateDate(2024, 2, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1250);
            return new Object[] { cycle.getId(), subscription.getId(), pds.getIdPds() };
        });

        JobExecutionResultImpl result = run(jobCode, Map.of("billingCycleId", ids[0], "endDate", Utils.generateDate(2024, 2, 15)));

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        // One item is expected to be queued and processed for this single subscription.
        assertEquals(1, result.getNbItemsToProcess());
        assertEquals(1, result.getNbItemsCorrectlyProcessed());
        // Joining on current_mesure_id alone counts each consumption once, under the later
        // reading's measure.
        List<Map<String, Object>> consos = sql("select c.quantite, c.type_conso, c.statut from ct_conso c join ct_mesure m on m.id = c.current_mesure_id"
            + " join ct_releve r on r.id = m.releve_id join ct_pds p on p.id = r.pds_id where p.id_pds = ?", ids[2]);
        assertEquals(1, consos.size());
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) consos.get(0).get("quantite")));
        assertEquals("ENERGIE_ACTIVE", consos.get(0).get("type_conso"));
        assertEquals("A_VALORISER", consos.get(0).get("statut"));
        // Both readings are left PRECALCULE, a status distinct from the CALCULE that the full
        // billing run sets.
        assertEquals(List.of("PRECALCULE", "PRECALCULE"), sql("select r.statut from ct_releve r join ct_pds p on p.id = r.pds_id where p.id_pds = ?", ids[2])
            .stream().map(row -> row.get("statut")).toList());
        assertEquals(1, sql("select 1 from ct_histo_conso where subscription_id = ?", ids[1]).size());
        // The custom field is read as text with ->>, and only has to contain the reading day 1.
        assertTrue(sql("select cf_values->>'cf_jour_releve_facture' v from billing_subscription where id = ?", ids[1]).get(0).get("v").toString().contains("1"));
    }

    @Test
    void anEstimateOnAMeterWithAReadingCoefficientEqualsTheEstimatedKwh() throws Exception {
        String jobCode = unique("CalculConso");
        Object[] ids = inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            jobInstance(em, jobCode, "CalculConsoJob", null);
            BillingCycle cycle = billingCycle(em);
            Exploitation exploitation = new Exploitation();
            exploitation.setCodeExploitation(unique("EX"));
            em.persist(exploitation);
            Pds pds = pds(em);
            pds.setExploitation(exploitation);
            // A coefficient of 10, so the July-to-August difference of 62 on the meter is 620 kWh,
            // the quantity stored for the August consumption.
            Compteur compteur = compteur(em, 10);
            Subscription subscription = subscription(em, cycle, offer(em, unique("OFFRE_BT"), "BT"), Utils.generateDate(2024, 7, 1), pds);
            // The subscription carries the same exploitation code as its Pds.
            subscription.setCfValue("cf_code_exploitation", exploitation.getCodeExploitation());
            Releve july = releve(em, pds, compteur, Utils.generateDate(2024, 7, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1000);
            Releve august = releve(em, pds, compteur, Utils.generateDate(2024, 8, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1062);
            conso(em, july, august, TypeConso.ENERGIE_ACTIVE, "620");
            // August's reading was invoiced: 620 kWh over 31 days.
            Invoice invoice = new Invoice();
            invoice.setStatus(InvoiceStatusEnum.VALIDATED);
            em.persist(invoice);
            InvoiceLine line = new InvoiceLine();
            line.setInvoice(invoice);
            em.persist(line);
            RatedTransaction ratedTransaction = new RatedTransaction();
            ratedTransaction.setInvoiceLine(line);
            em.persist(ratedTransaction);
            EDR edr = new EDR();
            // The EDR's parameter9 holds the August reading id, which links that reading through
            // the wallet operation, rated transaction and invoice line to the validated invoice.
            edr.setParameter9(august.getId().toString());
            em.persist(edr);
            WalletOperation walletOperation = new WalletOperation();
            walletOperation.setEdr(edr);
            walletOperation.setRatedTransaction(ratedTransaction);
            em.persist(walletOperation);
            return new Object[] { cycle.getId(), august.getMesures().get(0).getId() };
        });

        // The end date, 5 September, lies past the August reading, and no later reading exists, so
        // the job must estimate.
        JobExecutionResultImpl result = run(jobCode, Map.of("billingCycleId", ids[0], "endDate", Utils.generateDate(2024, 9, 5)));

        assertEquals(1, result.getNbItemsCorrectlyProcessed(), String.valueOf(result.getErrors()));
        // The estimate is the consumption that starts at the August measure and is flagged estime.
        List<Map<String, Object>> estimates = sql("select quantite from ct_conso where estime and prev_mesure_id = ?", ids[1]);
        assertEquals(1, estimates.size());
        // The estimate equals the 620 kWh invoiced for August, without the coefficient of 10 being
        // applied again.
        assertEquals(0, new BigDecimal("620").compareTo((BigDecimal) estimates.get(0).get("quantite")));
    }

    @Test
    void aMissingEndDateIsAnError() throws Exception {
        String jobCode = unique("CalculConso");
        inTransaction(() -> jobInstance(jobInstanceService.getEntityManager(), jobCode, "CalculConsoJob", null));

        // Only billingCycleId is passed, so the job must report exactly one error that names
        // endDate.
        JobExecutionResultImpl result = run(jobCode, Map.of("billingCycleId", 1L));

        assertEquals(1, result.getErrors().size());
        assertTrue(result.getErrors().get(0).contains("endDate"), result.getErrors().toString());
    }
}
