/*
 * Turns consos awaiting valuation (A_VALORISER) into EDRs, optionally only those of one billing
 * cycle. The inherited iterator-based job calls the initialiser once to load the consos into a
 * synchronized iterator, then calls convertToEdr for each conso. Each conversion locks the conso's
 * PDS, reloads the conso and checks its status again before creating the EDR and marking it
 * VALORISEE.
 */
package org.cyberix.admin.jobBean;

import eec.epi.Utils;
import eec.epi.constant.enums.conso.StatutConso;

import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiEdrService;
import org.cyberix.service.ReleveBillingLifecycleService;

@Stateless
public class ConsoToEdrJobBean extends IteratorBasedJobBean<Conso> {

    @Inject
    private EpiConsoService epiConsoService;
    @Inject
    private EpiEdrService edrService;
    @Inject
    private ReleveBillingLifecycleService lifecycleService;

    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::convertToEdr, null, null, null);
    }

    private Optional<Iterator<Conso>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        // billingCycleId is read from runtime values when they exist, otherwise from runtime
        // custom fields, if any. Any number is taken as a Long. When it is absent, every
        // A_VALORISER conso is processed.
        final Object rawBillingCycleId = jobExecutionResult.getJobInstance().getRunTimeValues() == null ?
                (jobExecutionResult.getJobInstance().getRunTimeCfValues() == null ? null : jobExecutionResult.getJobInstance().getRunTimeCfValues().getValue("billingCycleId")) :
                jobExecutionResult.getJobInstance().getRunTimeValues().get("billingCycleId");
        final List<Conso> consoToProcess = rawBillingCycleId == null ? epiConsoService.findAllByStatut(StatutConso.A_VALORISER) :
                epiConsoService
                .findAllByStatutAndBillingCycleId(StatutConso.A_VALORISER,
                        ((Number) rawBillingCycleId).longValue());
        // The whole matching list is loaded at once and wrapped so that concurrent workers can
        // draw from it.
        return Optional.of(new SynchronizedIterator(consoToProcess));
    }

    private void convertToEdr(Conso conso, JobExecutionResultImpl jobExecutionResult) {
        conso = epiConsoService.retrieveIfNotManaged(conso);
        // The refresh comes after the PDS lock, so the status it reads includes changes committed
        // by whoever held the lock before; a conso already handled elsewhere is then skipped.
        lifecycleService.lockPds(conso.getEffectiveMesure().getReleve().getPds().getIdPds());
        epiConsoService.getEntityManager().refresh(conso);
        if (conso.getStatut() != StatutConso.A_VALORISER) {
            log.info("Consommation {} ignorée : statut {} après reprise du verrou PDS", conso.getId(), conso.getStatut());
            return;
        }
        // An EDR is created only when the previous mesure is strictly after the start of the fixed
        // cutoff day in Utils.ZONE.
        if (conso.getDatePreviousMesure().after(Date.from(LocalDate.of(2023, 10, 31).atStartOfDay(Utils.ZONE).toInstant()))) {
            edrService.createEdrFromConso(conso);
        }
        // The status changes even when no EDR was created, so consos before the cutoff also leave
        // the A_VALORISER set.
        conso.setStatut(StatutConso.VALORISEE);
    }
}
