/*
 * End-to-end tests of the billing chain. Each test first persists ElecFixture entities plus taxes,
 * charges and price plans in one transaction. It then either calls the custom billing-run endpoint
 * over HTTP or runs a single job, and checks invoices, invoice lines, reading statuses and wallet
 * operations through SQL. pipelineJobs creates, once per database, the job instances the run
 * launches by code. priced gives a charge one published price and maps it to an accounting article
 * for the subscription's offer.
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.article.ArticleMappingLine;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.TaxClass;
import org.cyberix.model.tax.TaxMapping;
import org.cyberix.model.billing.UsageChargeInstance;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.UsageChargeTemplate;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.pds.Pds;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eec.epi.Utils;
import eec.epi.constant.enums.pds.TypeRaccordement;
import eec.epi.scripts.valo.prime.PrimeRaccordement;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

class BillingPipelineTest extends JobTestSupport {

    @Test
    void aRunOnACycleWithReadingsEndsWithValidatedInvoicesOfItsConsumption() throws Exception {
        // The transaction returns the cycle code for the endpoint URL and the subscription id for
        // the SQL checks.
        Object[] ids = inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            pipelineJobs(em);
            BillingCycle cycle = billingCycle(em);
            Pds pds = pds(em);
            Compteur compteur = compteur(em, 1);
            Subscription subscription = subscription(em, cycle, offer(em, "OFFRE_BT_UD", "BT"), Utils.generateDate(2024, 1, 1), pds);
            // The two BT base readings are 1000 and 1310, a difference of 310 kWh that the energy
            // charge rates.
            releve(em, pds, compteur, Utils.generateDate(2024, 1, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1000);
            releve(em, pds, compteur, Utils.generateDate(2024, 2, 1), TypeEnergie.BT, OrigineReleve.MAREL, NatureMesure.EA, PosteHorosaisonnier.BASE, 1310);
            TaxClass taxClass = new TaxClass();
            taxClass.setCode(unique("TC"));
            em.persist(taxClass);
            Tax tax = new Tax();
            tax.setCode(unique("TAX_11"));
            tax.setPercent(new BigDecimal("11"));
            em.persist(tax);
            // The tax class maps to an 11% tax, and both charges below use this class, so the
            // amount with tax is 1.11 times the amount without tax.
            TaxMapping taxMapping = new TaxMapping();
            taxMapping.setChargeTaxClass(taxClass);
            taxMapping.setTax(tax);
            em.persist(taxMapping);
            UsageChargeTemplate energy = new UsageChargeTemplate();
            energy.setTaxClass(taxClass);
            energy.setCode(unique("CH_BT_EA"));
            // The filter value EA is the same measure nature as the two readings.
            energy.setFilterParam1("EA");
            em.persist(energy);
            // The energy is priced at 0.5 per unit under article AR_BT_UD_EA, the code the
            // invoice-line query below filters on.
            priced(em, energy, "0.5", "AR_BT_UD_EA", subscription);
            UsageChargeInstance usage = new UsageChargeInstance();
            usage.setCode(energy.getCode());
            usage.setChargeTemplate(energy);
            usage.setSubscription(subscription);
            em.persist(usage);
            ChargeTemplate primeFixe = new ChargeTemplate();
            primeFixe.setCode(unique("CH_BT_PRIME_FIXE"));
            primeFixe.setChargeMainType(ChargeTemplate.ChargeMainTypeEnum.RECURRING);
            primeFixe.setTaxClass(taxClass);
            em.persist(primeFixe);
            priced(em, primeFixe, "1000", "AR_BT_UD_PRIME_FIXE", subscription);
            RecurringChargeInstance recurring = new RecurringChargeInstance();
            recurring.setCode(primeFixe.getCode());
            recurring.setChargeTemplate(primeFixe);
            recurring.setSubscription(subscription);
            // The fixed premium starts on 15 January, two weeks after the subscription date.
            recurring.setSubscriptionDate(Utils.generateDate(2024, 1, 15));
            em.persist(recurring);
            return new Object[] { cycle.getCode(), subscription.getId() };
        });

        // Both the end date and the rating limit are 15 February at midnight in the +11:00 offset.
        HttpResponse<String> response = http("POST", "/extended/customBillingRun/" + ids[0] + "/run",
            "{\"endDate\":\"2024-02-15T00:00:00+11:00\",\"rateUntilDate\":\"2024-02-15T00:00:00+11:00\"}");

        assertEquals(200, response.statusCode(), response.body());
        List<Map<String, Object>> invoices = sql("select i.id, i.status, i.invoice_number, i.amount_without_tax, i.amount_with_tax from billing_invoice i where i.subscription_id = ?", ids[1]);
        assertEquals(1, invoices.size());
        assertEquals("VALIDATED", invoices.get(0).get("status"));
        // 310 kWh at 0.5, and the fixed premium from 15 January to the end of February (rated up to 16 February)
        assertEquals(0, new BigDecimal("2155").compareTo((BigDecimal) invoices.get(0).get("amount_without_tax")));
        // 2155 × 1.11 = 2392.05, the 11% tax on top of both charges.
        assertEquals(0, new BigDecimal("2392.05").compareTo((BigDecimal) invoices.get(0).get("amount_with_tax")));
        Map<String, Object> energy = sql("select sum(l.quantity) q, sum(l.amount_without_tax) a from billing_invoice_line l join billing_accounting_article a"
            + " on a.id = l.accounting_article_id where l.invoice_id = ? and a.code = 'AR_BT_UD_EA'", invoices.get(0).get("id")).get(0);
        assertEquals(0, new BigDecimal("310").compareTo((BigDecimal) energy.get("q")));
        // 310 × 0.5 = 155; the other 2000 of the 2155 total comes from the fixed premium.
        assertEquals(0, new BigDecimal("155").compareTo((BigDecimal) energy.get("a")));
        // Readings are reached through medina_access on the subscription, and both must end up
        // CALCULE.
        assertEquals(List.of("CALCULE", "CALCULE"), sql("select r.statut from ct_releve r join medina_access a on a.acces_user_id = (select id_pds from ct_pds where id = r.pds_id)"
            + " where a.subscription_id = ?", ids[1]).stream().map(row -> row.get("statut")).toList());
    }

    /** A price plan of one published price for the charge, and its article for the subscription's offer. */
    private static void priced(EntityManager em, ChargeTemplate charge, String price, String articleCode, Subscription subscription) {
        // Every code is made unique, so repeated runs on the same database do not collide.
        PricePlanMatrix plan = new PricePlanMatrix();
        plan.setCode(unique("PP"));
        plan.setChargeTemplate(charge);
        em.persist(plan);
        PricePlanMatrixVersion version = new PricePlanMatrixVersion();
        version.setPricePlanMatrix(plan);
        version.setStatus(VersionStatusEnum.PUBLISHED);
        // The validity starts 1 January 2023 with an open end, so it covers every date these tests
        // rate.
        version.setValidity(new DatePeriod(Utils.generateDate(2023, 1, 1), null));
        version.setPrice(new BigDecimal(price));
        em.persist(version);
        // Both sides of the links are added to the in-memory collections as well, since persisting
        // the child alone does not fill them in the open persistence context.
        plan.getVersions().add(version);
        charge.getPricePlans().add(plan);
        AccountingArticle article = new AccountingArticle();
        article.setCode(articleCode);
        em.persist(article);
        Product product = new Product();
        product.setCode(unique("PROD"));
        em.persist(product);
        // The mapping ties the offer, a fresh product and the charge to the article. The first
        // test finds its energy invoice lines through this article code.
        ArticleMappingLine mapping = new ArticleMappingLine();
        mapping.setOfferTemplate(subscription.getOffer());
        mapping.setProduct(product);
        mapping.setChargeTemplate(charge);
        mapping.setAccountingArticle(article);
        em.persist(mapping);
    }

    @Test
    void aMonthlySweepKeepsTheDayOfTheStartDate() throws Exception {
        String cycleCode = inTransaction(() -> {
            pipelineJobs(jobInstanceService.getEntityManager());
            return billingCycle(jobInstanceService.getEntityManager()).getCode();
        });

        // The sweep runs from 31 January to 31 March 2024.
        HttpResponse<String> response = http("POST", "/extended/customBillingRun/" + cycleCode + "/run/multiple",
            "{\"startDate\":\"2024-01-31T00:00:00+11:00\",\"endDate\":\"2024-03-31T00:00:00+11:00\"}");

        assertEquals(200, response.statusCode(), response.body());
        JsonNode runs = new ObjectMapper().readTree(response.body()).path("runs");
        assertEquals(3, runs.size());
        // Three monthly runs are expected, each keeping day 31 where the month has it. February
        // 2024 has no day 31, so its run falls on the 29th, and March returns to the 31st.
        assertEquals(List.of("2024-01-31", "2024-02-29", "2024-03-31"), List.of(day(runs.get(0)), day(runs.get(1)), day(runs.get(2))));
    }

    @Test
    void recurringChargesAreRatedByTheScriptTheirPricePlanNames() throws Exception {
        String jobCode = unique("RR");
        Long chargeId = inTransaction(() -> {
            EntityManager em = jobInstanceService.getEntityManager();
            CustomFieldValues cfValues = new CustomFieldValues();
            // Rating stops at 15 February, a month after the charge's 15 January start.
            cfValues.setValue("rateUntilDate", Utils.generateDate(2024, 2, 15));
            jobInstance(em, jobCode, "RecurringRatingJob", cfValues);
            Pds pds = pds(em);
            // A private connection type, which the premium script prices at zero.
            pds.setTypeRaccordement(TypeRaccordement.PRIVE);
            Subscription subscription = subscription(em, billingCycle(em), offer(em, "OFFRE_BT_UD", "BT"), Utils.generateDate(2024, 1, 1), pds);
            ChargeTemplate prime = new ChargeTemplate();
            prime.setCode(unique("CH_PRIME_RACCORDEMENT"));
            em.persist(prime);
            priced(em, prime, "1000", "AR_BT_UD_PRIME_RACCORDEMENT", subscription);
            ScriptInstance script = new ScriptInstance();
            // The script instance's code is the fully qualified class name of PrimeRaccordement.
            script.setCode(PrimeRaccordement.class.getName());
            em.persist(script);
            // priced created exactly one plan for this charge, so that plan gets the script.
            prime.getPricePlans().iterator().next().setScriptInstance(script);
            RecurringChargeInstance recurring = new RecurringChargeInstance();
            recurring.setCode(prime.getCode());
            recurring.setChargeTemplate(prime);
            recurring.setSubscription(subscription);
            recurring.setSubscriptionDate(Utils.generateDate(2024, 1, 15));
            em.persist(recurring);
            return recurring.getId();
        });

        JobExecutionResultImpl result = run(jobCode, null);

        // The single recurring charge instance must be processed without error.
        assertEquals(1, result.getNbItemsCorrectlyProcessed(), String.valueOf(result.getErrors()));
        // a private connection has no premium: the script's 0, not the price of 1000
        assertEquals(List.of(0, 0), sql("select amount_without_tax from billing_wallet_operation where charge_instance_id = ? order by id", chargeId)
            .stream().map(row -> ((BigDecimal) row.get("amount_without_tax")).intValue()).toList());
    }

    private static String day(JsonNode run) {
        // periodDate arrives as epoch milliseconds and is read as a calendar date in Utils.ZONE.
        return Instant.ofEpochMilli(run.path("periodDate").asLong()).atZone(Utils.ZONE).toLocalDate().toString();
    }

    /** The job instances the pipeline launches by code, the billing-run ones chained (made once). */
    private void pipelineJobs(EntityManager em) {
        // U_Job serves as a marker: the whole set is created in one call, so if it exists, every
        // job below already exists from an earlier test.
        if (jobInstanceService.findByCode("U_Job") != null) {
            return;
        }
        jobInstance(em, "CalculConsoJobInstance", "CalculConsoJob", null);
        jobInstance(em, "CalculConsoHTAJobInstance", "CalculConsoHTAJob", null);
        jobInstance(em, "ConsoToEdrJob", "ConsoToEdrJob", null);
        jobInstance(em, "U_Job", "UsageRatingJob", null);
        jobInstance(em, "MajorationMinorationJob", "ScriptingJob", null);
        jobInstance(em, "RR_Job", "RecurringRatingJob", null);
        jobInstance(em, "RT_Job", "RatedTransactionsJob", null);
        jobInstance(em, "RT_JOB_STANDARD", "RatedTransactionsJob", null);
        JobInstance invoicing = jobInstance(em, "Invoicing_Job_V2", "InvoicingJob", null);
        // The chain runs Invoice_Lines_Job_V2, then Invoice_Line_Update_Job, then
        // Invoicing_Job_V2. Each instance is linked to the one run after it.
        JobInstance update = jobInstance(em, "Invoice_Line_Update_Job", "ScriptingJob", null);
        update.setFollowingJob(invoicing);
        jobInstance(em, "Invoice_Lines_Job_V2", "InvoiceLinesJob", null).setFollowingJob(update);
    }
}
