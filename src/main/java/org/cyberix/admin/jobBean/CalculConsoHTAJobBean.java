/*
 * Calculates HTA consumptions (consos) for every subscription of a billing cycle up to an end
 * date. The execute method runs outside any transaction. It loads the subscriptions, groups those
 * that share a PDS, and hands each one to calculateConsoListInNewTransaction through the bean's
 * own business proxy, so each subscription commits or rolls back on its own. A failure is logged
 * and recorded for that subscription only, and the other subscriptions still run. For one
 * subscription, the code collects and filters its readings per meter, prepends the reading that
 * precedes the period, and builds consos per meter with ConsoBuilderHTA. It then merges the
 * maximum-power consos into one kW and one kVA conso, saves the consos and their history, and
 * marks each reading PRECALCULE or NON_UTIL.
 */
package org.cyberix.admin.jobBean;

import eec.epi.OCUtils;
import eec.epi.Utils;
import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.calculators.ConsoBuilderHTA;
import org.cyberix.admin.calculators.ConsoCalculationUtils;
import org.cyberix.admin.job.JobErrorLogger;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.Perte;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.ConsoReplayService;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiHistoConsoService;
import org.cyberix.service.EpiPdsService;
import org.cyberix.service.EpiPerteService;
import org.cyberix.service.EpiReleveService;
import org.cyberix.service.EpiSubscriptionService;
import org.cyberix.service.billing.impl.ServiceInstanceService;

/*
 *  Job de calcul des conso HTA
 */
@Stateless
public class CalculConsoHTAJobBean extends AbstractConsoJobBean {

    /**
     * Used to obtain the business proxy of this bean, because a plain call on this would bypass
     * the container and ignore the REQUIRES_NEW attribute of the per-subscription method.
     */
    @Resource
    private SessionContext sessionContext;

    @Inject
    private EpiReleveService epiReleveService;

    @Inject
    private EpiPerteService epiPerteService;

    @Inject
    private EpiPdsService epiPdsService;

    @Inject
    private EpiConsoService epiConsoService;

    @Inject
    private EpiSubscriptionService subscriptionService;

    @Inject
    private ServiceInstanceService serviceInstanceService;

    @Inject
    private EpiHistoConsoService epiHistoConsoService;

    @Inject
    private ConsoReplayService replayService;

    /**
     * With no transaction here, each subscription's REQUIRES_NEW transaction commits
     * independently, so a rollback for one subscription never undoes the work already done for
     * others.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        try {
            clearStaleStopRequest(jobInstance);
            jobExecutionErrorService.purgeJobErrors(jobInstance);

            // Any exception thrown while reading parameters or loading and grouping subscriptions
            // is caught by the outer handler and recorded as a single job-level error.
            Date endDateParam = getRequiredJobParameter(jobInstance, "endDate", Date.class);
            Long billingCycleId = getRequiredJobParameter(jobInstance, "billingCycleId", Long.class);

            // The finder returns ID, date and PDS rows for the HTA tension domain, and
            // subscriptions sharing a PDS end up in the same group; the item count is the total
            // number of subscriptions across all groups.
            List<List<Long>> subscriptionGroups = groupSubscriptionsSharingPds(
                    subscriptionService.findIdsDatesAndPdsByBillingCycleAndDomaineTension(billingCycleId, "HTA", endDateParam, null));
            jobExecutionResult.setNbItemsToProcess(countSubscriptions(subscriptionGroups));
            jobExecutionResultService.persistResult(jobExecutionResult);
            CalculConsoHTAJobBean self = sessionContext.getBusinessObject(CalculConsoHTAJobBean.class);

            // Success is registered only after the new-transaction call returns normally; any
            // exception goes to the error callback, which logs it, persists a job error keyed by
            // subscription id and records it on the result.
            processSubscriptionGroups(jobExecutionResult, subscriptionGroups, "Calcul conso HTA", subscriptionId -> {
                self.calculateConsoListInNewTransaction(subscriptionId, jobExecutionResult, endDateParam);
                jobExecutionResult.registerSucces();
            }, (subscriptionId, error) -> {
                JobErrorLogger.error(log, error, "Erreur lors du calcul conso HTA pour la souscription id={}", subscriptionId);
                jobExecutionErrorService.registerJobError(jobInstance, subscriptionId, error);
                jobExecutionResult.registerError(subscriptionId, error.getMessage());
            });
        } catch (Exception e) {
            JobErrorLogger.error(log, e, "Impossible d'exécuter le job");
            jobExecutionResult.registerError(e.getMessage());
        }
    }

    /**
     * prepareCalculation runs first and its pending consos are passed to completeCalculation after
     * the calculation; if calculateConsoList throws, completion is skipped and the whole
     * transaction for this subscription rolls back.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void calculateConsoListInNewTransaction(Long subscriptionId, JobExecutionResultImpl jobExecutionResult, Date endDateParam) {
        Subscription subscription = subscriptionService.findById(subscriptionId);
        List<Conso> pending = replayService.prepareCalculation(subscription, endDateParam);
        calculateConsoList(subscription, jobExecutionResult, endDateParam);
        replayService.completeCalculation(subscription, pending);
    }

    @SuppressWarnings("unchecked")
    private void calculateConsoList(Subscription subscription, JobExecutionResultImpl jobExecutionResult, Date endDateParam) {
        // Readings are fetched up to the day before endDate and grouped by meter, and this map is
        // changed in place from here on. Each list is cut to the subscription period, then a meter
        // is dropped unless at least one of its readings is VALIDE; readings with other statuses
        // stay in the list.
        Map<Compteur, List<Releve>> relevesByCompteur = epiReleveService.findHTARelevesToProcessByCompteur(subscription, Utils.addDayToDate(endDateParam, -1));
        relevesByCompteur.replaceAll(
                (compteur, readings) -> ConsoCalculationUtils.readingsWithinSubscription(readings, subscription));
        relevesByCompteur.entrySet().removeIf(entry -> entry.getValue().stream()
                .noneMatch(reading -> reading.getStatut() == StatutReleve.VALIDE));
        // Taken only when the date 31 days before endDate falls in 2023. For each meter, every
        // reading dated in 2023 or earlier is marked NON_UTIL and removed, except the latest 2023
        // reading; the meter stays only if at least two readings remain. Example: three readings
        // at the end of October, November and December 2023 keep only the December one, so the
        // meter is removed. A meter with a null or empty list is always removed.
        if (Utils.getCalendarInstance(Utils.addDayToDate(endDateParam, -31)).get(Calendar.YEAR) == 2023) {
            relevesByCompteur.entrySet().removeIf(
                    entry -> {
                        List<Releve> releves = entry.getValue();
                        if (releves != null && !releves.isEmpty()) {
                            Releve latestReleve2023 = releves.stream()
                                    .filter(releve -> Utils.getCalendarInstance(releve.getDateReleve()).get(Calendar.YEAR) == 2023)
                                    .max(Comparator.comparing(Releve::getDateReleve))
                                    .orElse(null);
                            List<Releve> lst = new ArrayList();
                            releves.forEach(releve -> {
                                if (Utils.getCalendarInstance(releve.getDateReleve()).get(Calendar.YEAR) <= 2023
                                        && (latestReleve2023 == null || !releve.getId().equals(latestReleve2023.getId()))) {
                                    lst.add(releve);
                                }
                            });
                            epiReleveService.updateStatus(lst, StatutReleve.NON_UTIL);
                            releves.removeAll(lst);
                            return releves.size() < 2;
                        }
                        return true;
                    });
        }
        // Préparer la liste de(s) relevé(s) précédent(s) sur souscription
        AtomicReference<Releve> first = new AtomicReference<>();
        relevesByCompteur.forEach((compteur, releveList) -> {
            if (!releveList.isEmpty()) {
                releveList.sort(Comparator.comparing(Releve::getDateReleve));
                if (first.get() == null || (first.get() != null && releveList.get(0).getDateReleve().getTime() < first.get().getDateReleve().getTime())) {
                    first.set(releveList.get(0));
                }
            }
        });
        // Previous readings share the meter and energy type of that earliest reading and are cut
        // to the subscription period; only the first one returned decides firstFacture.
        List<Releve> previousReleves = first.get() == null ? Collections.emptyList() : epiReleveService.findRelevesByCompteurAndTypeEnergie(first.get());
        previousReleves = ConsoCalculationUtils.readingsWithinSubscription(previousReleves, subscription);
        Optional<Releve> previousRLV = previousReleves.stream().findFirst();
        boolean firstFacture = false;
        // firstFacture is true only when that previous reading has a calculated-reference status
        // and is dated strictly after the subscription date.
        if (previousRLV.isPresent()) {
            //si le dernier relevé de la souscription précédente est un relevé calculé
            firstFacture = previousRLV.get().getStatut().isCalculatedReference()
                    && previousRLV.get().getDateReleve().getTime() > subscription.getSubscriptionDate().getTime();
        }
        // Without firstFacture, a starting reading is needed only when the earliest reading is
        // after the subscription date. The first previous reading dated exactly on the
        // subscription date is then reloaded with its mesures and put first in its meter's list.
        if (!firstFacture) {
            if (first.get() != null) {
                Releve firstRel = first.get();
                if (firstRel.getDateReleve().getTime() > subscription.getSubscriptionDate().getTime()) {
                    //Relevé de fin de la souscription précédente
                    for (Releve previousReleve : previousReleves) {
                        if (previousReleve != null && previousReleve.getDateReleve().equals(subscription.getSubscriptionDate())) {
                            List<Releve> releves = relevesByCompteur.get(previousReleve.getCompteur());
                            if (releves != null) {
                                releves.add(0, epiReleveService.findByIdWithMesures(previousReleve.getId()));
                                break;
                            } else {
                                // A previous reading on a meter absent from the map is counted as
                                // an error on the job result, and the search moves on to the next
                                // candidate; the subscription itself still goes on and can later
                                // be counted as a success.
                                jobExecutionResult.addNbItemsProcessedWithError(1L);
                                log.error("Relève précédente sur un autre compteur : {}", previousReleve.getCompteur());
                                jobExecutionResult.registerError("Releve précédente sur un autre compteur: " + previousReleve.getCompteur());
                            }
                        }
                    }
                }
            }
        } else {
            if (first.get() != null) {
                // In the firstFacture case, the service picks the starting reading, with its
                // mesures, from the previous readings; a null result adds nothing.
                Releve prev = epiReleveService.findPreviousReleveWithMesures(previousReleves);
                if (prev != null) {
                    List<Releve> releves = relevesByCompteur.get(prev.getCompteur());
                    if (releves != null) {
                        releves.add(0, prev);
                    } else {
                        jobExecutionResult.addNbItemsProcessedWithError(1L);
                        log.error("Relève précédente sur un autre compteur : {}", prev.getCompteur());
                        jobExecutionResult.registerError("Releve précédente sur un autre compteur: " + prev.getCompteur());
                    }
                }
            }
        }
        List<Conso> consoList = new ArrayList<>();
        List<List<Releve>> relevesWithConsos = new ArrayList<>();
        // The service-instance lookup is skipped when no meter is left; both dates then stay null.
        Date[] dateRachat = relevesByCompteur.isEmpty() ? new Date[]{null, null} : getDateRachat(subscription);
        relevesByCompteur.forEach((compteur, releveList) -> {
            // Trier les relevés par ordre chronologique
            releveList.sort(Comparator.comparing(Releve::getDateReleve));
            // A meter needs at least two readings with the first strictly earlier than the last;
            // for example, two readings on the same date only produce a warning.
            if (releveList.size() >= 2 && releveList.get(0).getDateReleve().before(releveList.get(releveList.size() - 1).getDateReleve())) {
                Optional<List<Conso>> consoListOptional = dispatchCalculConso(subscription, releveList, dateRachat);
                if (consoListOptional.isPresent()) {
                    List<Conso> compteurConsos = new ArrayList<>(consoListOptional.get());
                    // Consos dated before the subscription are removed with a warning each. A
                    // meter's readings are kept for the later status update only if at least one
                    // conso remains.
                    ConsoCalculationUtils.excludeConsosBeforeSubscription(compteurConsos, subscription, warningMessage -> {
                        log.warn(warningMessage);
                        jobExecutionResult.registerWarning(warningMessage);
                    });
                    if (!compteurConsos.isEmpty()) {
                        consoList.addAll(compteurConsos);
                        relevesWithConsos.add(releveList);
                    }
                } else {
                    log.warn("Aucune conso créée avec cette liste de relèves : {}", releveList);
                    jobExecutionResult.registerWarning("Aucune conso créer avec cette liste de relèves : " + releveList);
                }
            } else {
                String warning = "Pas de periode de consommation HTA exploitable pour la souscription "
                        + subscription.getCode() + " et le compteur " + compteur.getNumCompteur();
                log.warn(warning);
                jobExecutionResult.registerWarning(warning);
            }
        });
        if (!consoList.isEmpty()) {
            // This copy is taken before the per-meter power consos are removed, so the status
            // update also counts the readings referenced by those consos.
            List<Conso> sourceConsos = new ArrayList<>(consoList);
            // Index 0 holds the highest kW value and index 1 the highest kVA value across all
            // meters, starting at zero. Example: kW consos of 120 and 150 on two meters give 150.
            BigDecimal[] pma = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
            // Recherche Puissance Max Atteinte
            consoList.forEach(conso -> {
                switch (conso.getTypeConso()) {
                    case PUISSANCE_MAX_ATTEINTE_KW -> pma[0] = pma[0].max(conso.getQuantite());
                    case PUISSANCE_MAX_ATTEINTE_KVA -> pma[1] = pma[1].max(conso.getQuantite());
                }
            });
            // The per-meter power consos are replaced by one kW and one kVA conso spanning from
            // the earliest previous mesure to the latest current mesure of the ENERGIE_ACTIVE
            // consos. If there is no ENERGIE_ACTIVE conso, no power conso is saved at all.
            consoList.removeAll(consoList.stream().filter(conso ->
                            conso.getTypeConso() == TypeConso.PUISSANCE_MAX_ATTEINTE_KW || conso.getTypeConso() == TypeConso.PUISSANCE_MAX_ATTEINTE_KVA)
                    .collect(Collectors.toList()));
            Optional<Conso> firstConso = consoList.stream().filter(conso -> conso.getTypeConso() == TypeConso.ENERGIE_ACTIVE)
                    .min(Comparator.comparing(Conso::getDatePreviousMesure));
            Optional<Conso> lastConso = consoList.stream().filter(conso -> conso.getTypeConso() == TypeConso.ENERGIE_ACTIVE)
                    .max(Comparator.comparing(Conso::getDateCurrentMesure));
            if (firstConso.isPresent() && lastConso.isPresent()) {
                consoList.add(ConsoBuilderHTA.buildConso(pma[0], firstConso.get().getPreviousMesure(), lastConso.get().getCurrentMesure(), TypeConso.PUISSANCE_MAX_ATTEINTE_KW, StatutConso.A_VALORISER));
                consoList.add(ConsoBuilderHTA.buildConso(pma[1], firstConso.get().getPreviousMesure(), lastConso.get().getCurrentMesure(), TypeConso.PUISSANCE_MAX_ATTEINTE_KVA, StatutConso.A_VALORISER));
            }
            epiConsoService.saveAll(consoList);
            epiHistoConsoService.create(subscription, consoList);
            updateReleveStatuses(relevesWithConsos, sourceConsos);
        }
    }

    /**
     * A reading becomes PRECALCULE when its ID is referenced by the previous or current mesure of
     * any source conso, and NON_UTIL otherwise. Only readings of meters that produced consos are
     * touched. partitioningBy always fills both keys, so neither get can return null.
     */
    void updateReleveStatuses(List<List<Releve>> relevesWithConsos, List<Conso> sourceConsos) {
        Set<Long> usedReleveIds = sourceConsos.stream()
                .flatMap(conso -> Stream.of(conso.getPreviousMesure(), conso.getCurrentMesure()))
                .filter(Objects::nonNull)
                .map(Mesure::getReleve)
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());
        Map<Boolean, List<Releve>> relevesByUsage = relevesWithConsos.stream()
                .flatMap(List::stream)
                .collect(Collectors.partitioningBy(releve -> usedReleveIds.contains(releve.getId())));
        if (!relevesByUsage.get(true).isEmpty()) {
            epiReleveService.updateStatus(relevesByUsage.get(true), StatutReleve.PRECALCULE);
        }
        if (!relevesByUsage.get(false).isEmpty()) {
            epiReleveService.updateStatus(relevesByUsage.get(false), StatutReleve.NON_UTIL);
        }
    }

    private Optional<List<Conso>> dispatchCalculConso(Subscription subscription, List<Releve> releveList, Date[] dateRachat) {
        // The PDS is reloaded by its idPds from the first reading, falling back to that reading's
        // own PDS when it is not found.
        Pds relevePds = releveList.get(0).getPds();
        Pds pds = epiPdsService.findByPdsId(relevePds.getIdPds()).orElse(relevePds);
        Perte perte = null;
        Long puissanceReservee = null;
        // Losses and reserved power are looked up only for a PDS with losses; otherwise both are
        // passed as null. The reserved-power custom field must hold a Long or null for the cast to
        // succeed.
        if (pds.isPdsAvecPertes()) {
            puissanceReservee = (Long) subscription.getCfValue(CustomFieldsSubscription.PUISSANCE_RESERVEE.getCode());
            perte = epiPerteService.getPerte(pds.getPuissanceTransformateur());
        }
        return Optional.of(ConsoBuilderHTA.buildConsoList(releveList, perte, puissanceReservee, dateRachat));
    }

    /**
     * Among service instances coded PROD_RACHAT_EAi, index 0 gets the earliest subscription date
     * and index 1 the latest non-null effective end date. Example: one instance from day 10 to day
     * 40 and another from day 5 with no end give day 5 and day 40. With no matching instance, both
     * stay null.
     */
    public Date[] getDateRachat(Subscription subscription) {
        Date[] dateRachat = new Date[]{null, null};
        serviceInstanceService.findBySubscription(subscription).forEach(serviceInstance -> {
            if (serviceInstance.getCode().equals("PROD_RACHAT_EAi")) {
                if (dateRachat[0] == null || dateRachat[0].after(serviceInstance.getSubscriptionDate())) {
                    dateRachat[0] = serviceInstance.getSubscriptionDate();
                }
                Date endDate = OCUtils.getEffectiveEndDate(serviceInstance);
                if (endDate != null && (dateRachat[1] == null || dateRachat[1].before(endDate))) {
                    dateRachat[1] = endDate;
                }
            }
        });
        return dateRachat;
    }
}
