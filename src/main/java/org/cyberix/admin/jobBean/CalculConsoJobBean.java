/*
 * Batch job that turns each subscription's meter readings (Releve, each holding Mesure values)
 * into consumption records (Conso) up to a job end date, and updates reading statuses to record
 * which readings were used. execute loads subscription ids, groups them with the inherited
 * grouping helper, then calls calculateConsoListInNewTransaction once per subscription through the
 * bean's own business proxy, so each subscription commits or rolls back on its own.
 * calculateConsoList picks the last reading near the billing day with getLastReleve, prunes and
 * orders each meter's readings, prepends the previous reference reading, and calls calculate per
 * meter; with no reading near that day it asks the reading service for estimated consos instead.
 * When the last reading is an estimated billing reading, per-meter results are merged by type and
 * poste before saving; otherwise they are saved per meter and updateReleveStatuses marks the
 * readings PRECALCULE or NON_UTIL.
 */
package org.cyberix.admin.jobBean;

import eec.epi.OCUtils;
import eec.epi.Utils;
import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.calculators.ConsoBuilderBT;
import org.cyberix.admin.calculators.ConsoCalculationUtils;
import org.cyberix.admin.calculators.MesureFinder;
import org.cyberix.admin.job.JobErrorLogger;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.ConsoReplayService;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiHistoConsoService;
import org.cyberix.service.EpiReleveService;
import org.cyberix.service.EpiSubscriptionService;
import org.cyberix.service.billing.impl.ServiceInstanceService;

@Stateless
public class CalculConsoJobBean extends AbstractConsoJobBean {

    /**
     * Pivot used by selectPremiereReleve: a meter's calculation does not start from a reading
     * dated before it when the list holds a reading dated after it.
     */
    private static final Date DATE_PIVOT_PREMIERE_RELEVE = Utils.generateDate(2023, 10, 31);

    /**
     * Gives access to this bean's own business-object proxy; calling the REQUIRES_NEW methods
     * through that proxy rather than through this lets the container apply their transaction
     * attribute.
     */
    @Resource
    private SessionContext sessionContext;

    @Inject
    private EpiReleveService epiReleveService;

    @Inject
    private EpiConsoService epiConsoService;

    @Inject
    private EpiSubscriptionService subscriptionService;

    @Inject
    private ServiceInstanceService serviceInstanceService;

    @Inject
    private EpiHistoConsoService epiHistoConsoService;

    /**
     * Called on each side of calculateConsoList: prepareCalculation returns a list of pending
     * consos, which is handed back to completeCalculation after the calculation returns normally.
     */
    @Inject
    private ConsoReplayService replayService;

    /**
     * Runs outside any container transaction so that each subscription gets its own transaction;
     * an exception thrown here rather than inside a subscription's processing is logged and
     * registered as a job error instead of propagating.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void execute(JobExecutionResultImpl jobExecutionResult) {
        try {
            JobInstance jobInstance = jobExecutionResult.getJobInstance();
            clearStaleStopRequest(jobInstance);
            // endDate is mandatory; it bounds the readings that are read and sets the month from
            // which each subscription's billing day is derived.
            Date endDateParam = getRequiredJobParameter(jobInstance, "endDate", Date.class);
            List<List<Long>> subscriptionGroups = initJobAndGetDataToProcess(jobExecutionResult, endDateParam);
            // Self-invocation through the proxy is needed because a plain this call would bypass
            // the REQUIRES_NEW interceptor.
            CalculConsoJobBean self = sessionContext.getBusinessObject(CalculConsoJobBean.class);
            // Each subscription id goes to the proxied per-subscription method; the second
            // callback records a failing subscription as an error carrying its id.
            processSubscriptionGroups(
                jobExecutionResult,
                subscriptionGroups,
                "Calcul conso BT",
                subscriptionId -> self.calculateConsoListInNewTransaction(subscriptionId, endDateParam, jobExecutionResult),
                (subscriptionId, e) -> logError(jobExecutionResult, "Erreur lors du calcul conso pour la souscription id={} ", String.valueOf(subscriptionId), e)
            );
        } catch (Exception e) {
            JobErrorLogger.error(log, e, "Impossible d'exécuter le job");
            jobExecutionResult.registerError(e.getMessage());
        }
    }

    /**
     * Order matters: the replay service prepares with the end date, the calculation runs, then
     * completion receives the pending list from preparation. All three share one new transaction,
     * so a runtime exception from the calculation rolls back the preparation and completion is
     * never reached.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void calculateConsoListInNewTransaction(Long subscriptionId, Date endDateParam, JobExecutionResultImpl jobExecutionResult) {
        Subscription subscription = subscriptionService.findById(subscriptionId);
        List<Conso> pending = replayService.prepareCalculation(subscription, endDateParam);
        calculateConsoList(subscription, endDateParam, jobExecutionResult);
        replayService.completeCalculation(subscription, pending);
    }

    private List<List<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult, Date endDateParam) {
        // billingCycleId is required and selects which subscriptions the job covers.
        Long billingCycleId = getRequiredJobParameter(jobExecutionResult.getJobInstance(), "billingCycleId", Long.class);
        // The subscription query runs through the proxy in its own short transaction; its rows of
        // ids, dates and PDS are then grouped by groupSubscriptionsSharingPds.
        CalculConsoJobBean self = sessionContext.getBusinessObject(CalculConsoJobBean.class);
        List<List<Long>> subscriptionGroups = groupSubscriptionsSharingPds(
            self.loadSubscriptionsWithPdsForJobInNewTransaction(billingCycleId, endDateParam));
        // The job's item total is the number of subscriptions across all groups; each
        // calculateConsoList that completes adds one correctly processed item.
        jobExecutionResult.addNbItemsToProcess(countSubscriptions(subscriptionGroups));
        return subscriptionGroups;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Object[]> loadSubscriptionsWithPdsForJobInNewTransaction(Long billingCycleId, Date endDateParam) {
        // Reads rows for the billing cycle with the "BT" tension domain, the end date and the
        // offer code "OFFRE_BT_SOLAIRE" as arguments; each row is an Object array whose layout the
        // grouping helper depends on.
        return subscriptionService.findIdsDatesAndPdsByBillingCycleAndDomaineTension(
            billingCycleId, "BT", endDateParam, "OFFRE_BT_SOLAIRE");
    }

    /**
     * Any exception inside is wrapped in a RuntimeException carrying the subscription code; it
     * leaves calculateConsoListInNewTransaction and so rolls back that subscription's transaction.
     */
    private void calculateConsoList(Subscription subscription, Date endDateParam, JobExecutionResultImpl jobExecutionResult) {
        try {
            Calendar cal = Utils.newCalendar();
            cal.setTime(endDateParam);
            int jour;
            // The billing day comes from the custom field cf_jour_releve_facture; when the field
            // is absent (null toString) or not an integer, the day of month of the subscription
            // date is used instead.
            try {
                jour = Integer.parseInt(subscription.getCfValue("cf_jour_releve_facture").toString());
            } catch (NullPointerException | NumberFormatException ignored) {
                jour = Utils.getDayOfMonth(subscription.getSubscriptionDate());
            }
            // The billing day stays in the end date's month only if the end date falls after it.
            // For example, an end date on the 10th with billing day 15 steps back one month and
            // gives the 15th of the previous month, while an end date on the 20th keeps the 15th
            // of the same month.
            if (cal.get(Calendar.DAY_OF_MONTH) <= jour) {
                cal.add(Calendar.MONTH, -1);
            }
            Date jourReleve = Utils.setDayToDate(cal.getTime(), jour, true);
            // First load: readings to process up to the day before the end date, capped at the
            // termination date by readingEndDate. This map only serves to choose lastRel.
            Map<Compteur, List<Releve>> relevesByCompteur = epiReleveService.findRelevesToProcessWithMesuresByCompteur(
                subscription, readingEndDate(subscription, Utils.addDayToDate(endDateParam, -1, true)));
            // [0] holds the earliest start and [1] the latest end of the PROD_RACHAT_EAi service;
            // either may be null.
            Date[] dateRachat = getDateRachat(subscription);
            Releve lastRel = getLastReleve(relevesByCompteur, jourReleve);
            // No reading near the billing day. BVE and IRRIGATION offers, and exploitations whose
            // code starts with '8', only get a warning; any other subscription may get estimated
            // consos.
            if (lastRel == null) {
                String exploit = OCUtils.getExploitation(subscription);
                String msg;
                if (subscription.getOffer().getCode().matches("OFFRE_BT_(BVE|IRRIGATION)")) {
                    msg = "Aucune relève trouvée pour la souscription {}, pas d'estimation pour l'offre " + subscription.getOffer().getCode() + " !";
                } else if (exploit.charAt(0) == '8') {
                    msg = "Aucune relève trouvée pour la souscription {}, pas d'estimation pour l'exploitation " + exploit + " !";
                } else {
                    // The estimate goes ahead unless rachat applies around the billing day. It is
                    // computed when there is no rachat start, when the start falls after the first
                    // date derived from jourReleve, or when the end falls before the second
                    // derived date.
                    if (dateRachat[0] == null
                        || (dateRachat[0].getTime() > Utils.addPeriodToDate(jourReleve, 2, -1).getTime())
                        || (dateRachat[1] != null && dateRachat[1].getTime() < Utils.addPeriodToDate(jourReleve, 5, -10).getTime())) {
                        // Estimated consos are filtered to the subscription's lifetime before
                        // saving. An empty result still counts the subscription as correctly
                        // processed.
                        List<Conso> estimConsos = new ArrayList<>(epiReleveService.calculateEstimConso(subscription, jourReleve, endDateParam, jobExecutionResult));
                        excludeConsosBeforeSubscription(estimConsos, subscription, jobExecutionResult);
                        if (!estimConsos.isEmpty()) {
                            epiConsoService.saveAll(estimConsos);
                            epiHistoConsoService.create(subscription, estimConsos);
                        }
                        jobExecutionResult.addNbItemsCorrectlyProcessed(1);
                        return;
                    }
                    // A rachat period covering the billing day blocks the estimate; the
                    // subscription is still counted as processed, along with a warning.
                    msg = "Aucune relève trouvée pour la souscription {}, pas d'estimation à cause du rachat d'energie !";
                }
                logWarn(jobExecutionResult, msg, subscription.getCode());
                jobExecutionResult.addNbItemsCorrectlyProcessed(1);
                return;
            }
            // Second load: readings are now cut at the end of lastRel's day, so later readings are
            // left for a later run.
            relevesByCompteur = epiReleveService.findRelevesToProcessWithMesuresByCompteur(subscription, readingEndDate(subscription, Utils.toEndOfDay(lastRel.getDateReleve())));
            List<Releve> sameDayNonUsedReleves = new ArrayList<>();
            // On each meter, readings on lastRel's day other than lastRel itself are marked
            // NON_UTIL and removed. The exception is a POSE reading when lastRel is a DEPOSE,
            // which is kept so that a meter swap on that day keeps both ends.
            relevesByCompteur.forEach((compteur, releveList) -> {
                List<Releve> nonUsedReleves = new ArrayList<>();
                releveList.stream().filter(releve -> {
                    return !releve.getId().equals(lastRel.getId()) && Utils.isSameDate(releve.getDateReleve(), lastRel.getDateReleve());
                }).forEach(releve -> {
                    if (lastRel.getNatureReleve() != NatureReleve.DEPOSE || releve.getNatureReleve() != NatureReleve.POSE) {
                        nonUsedReleves.add(releve);
                    }
                });
                releveList.removeAll(nonUsedReleves);
                sameDayNonUsedReleves.addAll(nonUsedReleves);
            });
            if (!sameDayNonUsedReleves.isEmpty()) {
                epiReleveService.updateStatus(sameDayNonUsedReleves, StatutReleve.NON_UTIL);
            }
            List<Releve> oldDeposeReleves = new ArrayList<>();
            // A meter whose only remaining reading is a DEPOSE dated before the year 2023 is
            // dropped from the map, and that reading is marked NON_UTIL. Meters with several
            // readings are kept as they are.
            relevesByCompteur.entrySet().removeIf(entry -> {
                List<Releve> releveList = entry.getValue();
                if (releveList.size() != 1) {
                    return false;
                }
                Releve releve = releveList.get(0);
                if (NatureReleve.DEPOSE.equals(releve.getNatureReleve()) && Utils.getCalendarInstance(releve.getDateReleve()).get(Calendar.YEAR) < 2023) {
                    oldDeposeReleves.add(releve);
                    return true;
                }
                return false;
            });
            if (!oldDeposeReleves.isEmpty()) {
                epiReleveService.updateStatus(oldDeposeReleves, StatutReleve.NON_UTIL);
            }
            // Sorts each meter's readings by date and finds the earliest first reading across
            // meters. On equal dates a DEPOSE reading replaces the current choice, so the old
            // meter's removal becomes the starting point.
            AtomicReference<Releve> first = new AtomicReference<>();
            relevesByCompteur.forEach((compteur, releveList) -> {
                if (!releveList.isEmpty()) {
                    releveList.sort(Comparator.comparing(Releve::getDateReleve));
                    if (first.get() == null) {
                        first.set(releveList.get(0));
                    } else if (Utils.isSameDate(releveList.get(0).getDateReleve(), first.get().getDateReleve()) && releveList.get(0).getNatureReleve().equals(NatureReleve.DEPOSE)) {
                        // If two relevés have the same date we set the first relevé to calculate as the one with nature "DEPOSE"
                        first.set(releveList.get(0));
                    } else if (releveList.get(0).getDateReleve().getTime() < first.get().getDateReleve().getTime()) {
                        first.set(releveList.get(0));
                    }
                }
            });
            // Readings of the same meter and energy type as that first reading, keeping only those
            // not before the subscription date. The list is empty when every meter list is empty.
            List<Releve> previousRLV = first.get() == null ? new ArrayList<>() : epiReleveService.findRelevesByCompteurAndTypeEnergie(first.get());
            previousRLV = readingsFromSubscription(previousRLV, subscription.getSubscriptionDate());
            boolean firstFacture = false;
            // True when any of those readings has a calculated-reference status and is dated
            // strictly after the subscription date, meaning an earlier calculation already left a
            // reference point.
            if (!previousRLV.isEmpty()) {
                firstFacture = previousRLV.stream().anyMatch(releve -> releve.getStatut().isCalculatedReference() && releve.getDateReleve().getTime() > subscription.getSubscriptionDate().getTime());
            }
            if (!firstFacture) {
                // no calculated reference after the subscription date: the relevé dated on the subscription date is retrieved with its mesures and added first to its compteur's list
                if (first.get() != null) {
                    Releve firstRel = first.get();
                    // This applies only when the earliest reading is after the subscription date.
                    // The first previous reading dated exactly on the subscription date whose
                    // meter is in the map is reloaded with its mesures and prepended; one on an
                    // absent meter is logged as an error and the search continues.
                    if (firstRel.getDateReleve().getTime() > subscription.getSubscriptionDate().getTime()) {
                        for (Releve previousReleve : previousRLV) {
                            if (previousReleve != null && previousReleve.getDateReleve().equals(subscription.getSubscriptionDate())) {
                                List<Releve> releves = relevesByCompteur.get(previousReleve.getCompteur());
                                if (releves != null) {
                                    releves.add(0, epiReleveService.findByIdWithMesures(previousReleve.getId()));
                                    break;
                                }
                                logError(jobExecutionResult, "Relève précédente sur un autre compteur : {}", previousReleve.getCompteur().toString(), null);
                            }
                        }
                    }
                }
            } else {
                // a calculated reference exists after the subscription date: the previous relevé is retrieved with its mesures and added first to its compteur's list
                if (first.get() != null) {
                    // The previous reference reading chosen by the service is prepended to its
                    // meter's list, so calculate starts from it. If its meter is not in the map,
                    // nothing is prepended and an error is logged.
                    Releve prev = epiReleveService.findPreviousReleveWithMesures(previousRLV);
                    List<Releve> releves = relevesByCompteur.get(prev.getCompteur());
                    if (releves != null) {
                        releves.add(0, prev);
                    } else {
                        logError(jobExecutionResult, "Relève précédente sur un autre compteur : {}", prev.getCompteur().toString(), null);
                    }
                }
            }

            // When the last reading is an estimated billing reading, per-meter consos are merged
            // by type and poste and saved together after the loop instead of being saved per
            // meter.
            boolean lastRelEstimFacturee = lastRel.getOrigineReleve() == OrigineReleve.FACTURE && lastRel.getNatureReleve() == NatureReleve.ESTIME;
            List<Conso> consosPourAgregation = new ArrayList<>();
            List<Releve> relevesIntermediairesEstim = new ArrayList<>();
            List<Releve> relevesFactureEstime = new ArrayList<>();
            List<Releve> relevesTraitees = new ArrayList<>();
            List<Conso> consosEnregistrees = new ArrayList<>();
            relevesByCompteur.forEach((compteur, releveList) -> {
                // Readings before the subscription date are dropped. relevesCandidates copies the
                // list before same-day deduplication, so readings set aside by updateReleveList
                // still count among the processed readings.
                releveList.removeIf(releve -> releve.getDateReleve().before(subscription.getSubscriptionDate()));
                List<Releve> relevesCandidates = new ArrayList<>(releveList);
                updateReleveList(releveList);
                // if there's only one relevé to process
                // or if there's only 2 relevés to process with the first one that is the last relevé we already processed we do not want to produce consos.
                if (releveList.size() <= 1
                    || (releveList.size() == 2
                    && (Utils.getDaysBetweenDates(releveList.get(0).getDateReleve(), jourReleve) == 0L && releveList.get(0).getStatut().isCalculatedReference()))) {
                    // do nothing
                } else {
                    // Between two billing readings, the intermediate readings are discarded.
                    // Non-DEPOSE ones are marked NON_UTIL, and clearing the subList removes all of
                    // them, DEPOSE included, from releveList. For example, [F1, R2, R3, F4]
                    // becomes [F1, F4], and each conso spans F1 to F4.
                    if (!lastRelEstimFacturee && releveList.size() > 2 && releveList.get(0).getOrigineReleve() == OrigineReleve.FACTURE && releveList.get(releveList.size() - 1).getOrigineReleve() == OrigineReleve.FACTURE) {
                        List<Releve> relevesIntermediaires = releveList.subList(1, releveList.size() - 1);
                        List<Releve> relevesIntermediairesToUpdate = relevesIntermediaires.stream().filter(releve -> releve.getNatureReleve() != NatureReleve.DEPOSE).collect(Collectors.toList());
                        if (!relevesIntermediairesToUpdate.isEmpty()) {
                            epiReleveService.updateStatus(relevesIntermediairesToUpdate, StatutReleve.NON_UTIL);
                        }
                        relevesIntermediaires.clear();
                    }
                    // May mark earlier readings NON_UTIL and remove them from releveList; the last
                    // element is untouched and stays the end of the calculation.
                    Releve premiereReleve = selectPremiereReleve(releveList);
                    List<Conso> consoList = new ArrayList<>(calculate(premiereReleve, releveList.get(releveList.size() - 1), dateRachat, subscription.getSubscriptionDate()));
                    // In the merge case the subscription-window filter runs once, on the merged
                    // consos, instead.
                    if (!lastRelEstimFacturee) {
                        excludeConsosBeforeSubscription(consoList, subscription, jobExecutionResult);
                    }
                    // Here the last reading and the intermediate ones are only recorded; their
                    // statuses change after the merge, and only if merged consos are saved.
                    if (lastRelEstimFacturee) {
                        consosPourAgregation.addAll(consoList);
                        Releve derniere = releveList.get(releveList.size() - 1);
                        if (derniere.getOrigineReleve() == OrigineReleve.FACTURE && derniere.getNatureReleve() == NatureReleve.ESTIME) {
                            relevesFactureEstime.add(derniere);
                            if (releveList.size() > 2) {
                                relevesIntermediairesEstim.addAll(releveList.subList(1, releveList.size() - 1));
                            }
                        }
                    } else if (!consoList.isEmpty()) {
                        // Each meter's consos are saved together with a history entry; the
                        // candidate readings and the saved consos are collected for
                        // updateReleveStatuses after the loop.
                        epiConsoService.saveAll(consoList);
                        epiHistoConsoService.create(subscription, consoList);
                        relevesTraitees.addAll(relevesCandidates);
                        consosEnregistrees.addAll(consoList);
                    } else {
                        logWarn(jobExecutionResult, "Aucune conso créée avec cette liste de relèves : {}", releveList.toString());
                    }
                }
            });
            if (lastRelEstimFacturee && !consosPourAgregation.isEmpty()) {
                List<Conso> consosAgregees = new ArrayList<>();
                // Consos are grouped by getTypeAndPoste in first-seen order. In each group, the
                // conso with the earliest previous-mesure date becomes the carrier, whose
                // quantity, mesure and dates are overwritten.
                consosPourAgregation.stream()
                    .collect(Collectors.groupingBy(Conso::getTypeAndPoste, LinkedHashMap::new, Collectors.toList()))
                    .forEach((typeEtPoste, consos) -> {
                        consos.sort(Comparator.comparing(Conso::getDatePreviousMesure));
                        Conso agregee = consos.get(0);
                        // The carrier's start is its previous-mesure date, its end is the latest
                        // current-mesure date in the group, and its quantity is the sum; for
                        // example, consos of 100 and 50 give 150 over the combined span.
                        Date dateDebut = agregee.getDatePreviousMesure();
                        Date dateFin = consos.stream()
                            .map(Conso::getDateCurrentMesure)
                            .filter(Objects::nonNull)
                            .max(Comparator.naturalOrder())
                            .orElse(null);
                        BigDecimal quantiteTotale = consos.stream()
                            .map(Conso::getQuantite)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // A lookup needs a persisted previous mesure. Estimated consos already
                        // stored from that same mesure are subtracted if they start on or after
                        // the subscription date and end after their start but no later than the
                        // carrier's end. For example, 150 minus an earlier estimate of 120 gives
                        // 30, and the start moves to the latest of their conso dates.
                        if (agregee.getPreviousMesure() != null && agregee.getPreviousMesure().getId() != null) {
                            List<Conso> consosEstimPrecedentes = epiConsoService
                                .findEstimatedConsosBySubscriptionAndPreviousMesure(subscription.getId(), agregee.getPreviousMesure().getId())
                                .stream()
                                .filter(conso -> !conso.getDatePreviousMesure().before(subscription.getSubscriptionDate()))
                                .filter(conso -> conso.getDateCurrentMesure().after(conso.getDatePreviousMesure())
                                    && !conso.getDateCurrentMesure().after(agregee.getDateCurrentMesure()))
                                .collect(Collectors.toList());
                            if (!consosEstimPrecedentes.isEmpty()) {
                                BigDecimal quantiteAdeduire = consosEstimPrecedentes.stream()
                                    .map(Conso::getQuantite)
                                    .filter(Objects::nonNull)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                quantiteTotale = quantiteTotale.subtract(quantiteAdeduire);
                                dateDebut = consosEstimPrecedentes.stream()
                                    .map(Conso::getDateConso)
                                    .filter(Objects::nonNull)
                                    .max(Comparator.naturalOrder())
                                    .orElse(dateDebut);
                            }
                        }
                        agregee.setQuantite(quantiteTotale);
                        // The current mesure is cleared and the conso is flagged as estimated,
                        // with its period set explicitly from the computed start and end.
                        agregee.setCurrentMesure(null);
                        agregee.setEstime(true);
                        agregee.setDateDebutConso(dateDebut);
                        agregee.setDateConso(dateFin);
                        consosAgregees.add(agregee);
                    });
                // Statuses change only when at least one merged conso survives the subscription
                // filter: intermediate readings become VALIDE and the estimated billing readings
                // become ESTIME.
                excludeConsosBeforeSubscription(consosAgregees, subscription, jobExecutionResult);
                if (!consosAgregees.isEmpty()) {
                    epiConsoService.saveAll(consosAgregees);
                    epiHistoConsoService.create(subscription, consosAgregees);
                    if (!relevesIntermediairesEstim.isEmpty()) {
                        epiReleveService.updateStatus(relevesIntermediairesEstim, StatutReleve.VALIDE);
                    }
                    if (!relevesFactureEstime.isEmpty()) {
                        epiReleveService.updateStatus(relevesFactureEstime, StatutReleve.ESTIME);
                    }
                }
            }
            // Applies only to the per-meter path; in the merge path consosEnregistrees stays
            // empty.
            if (!consosEnregistrees.isEmpty()) {
                updateReleveStatuses(relevesTraitees, consosEnregistrees);
            }
            // An estimated last reading does not move the billing day. Otherwise its day of month
            // is stored in cf_jour_releve_facture and becomes jour on the next run.
            if (lastRel.getNatureReleve() != NatureReleve.ESTIME) {
                subscription.setCfValue("cf_jour_releve_facture", Utils.getDayOfMonth(lastRel.getDateReleve()));
                subscriptionService.update(subscription);
            }
            // Reached only on this full path; the early returns add their own count.
            jobExecutionResult.addNbItemsCorrectlyProcessed(1);
        } catch (Exception exception) {
            throw new RuntimeException("Erreur lors du calcul conso pour la souscription : " + subscription.getCode(), exception);
        }
    }

    /**
     * Readings referenced by a saved conso, through its previous or current mesure, are
     * deduplicated by id and marked PRECALCULE, whether or not they were candidates. Candidates
     * that are not referenced become NON_UTIL. For example, candidates A, B and C with consos
     * running from A to C leave A and C PRECALCULE and B NON_UTIL.
     */
    void updateReleveStatuses(List<Releve> relevesTraitees, List<Conso> consosEnregistrees) {
        Map<Long, Releve> relevesUtilisees = new LinkedHashMap<>();
        for (Conso conso : consosEnregistrees) {
            if (conso.getPreviousMesure() != null) {
                Releve previous = conso.getPreviousMesure().getReleve();
                relevesUtilisees.put(previous.getId(), previous);
            }
            if (conso.getCurrentMesure() != null) {
                Releve current = conso.getCurrentMesure().getReleve();
                relevesUtilisees.put(current.getId(), current);
            }
        }
        List<Releve> nonUtilisees = relevesTraitees.stream()
            .filter(releve -> !relevesUtilisees.containsKey(releve.getId()))
            .collect(Collectors.toList());
        if (!relevesUtilisees.isEmpty()) {
            epiReleveService.updateStatus(new ArrayList<>(relevesUtilisees.values()), StatutReleve.PRECALCULE);
        }
        if (!nonUtilisees.isEmpty()) {
            epiReleveService.updateStatus(nonUtilisees, StatutReleve.NON_UTIL);
        }
    }

    private void excludeConsosBeforeSubscription(List<Conso> consos, Subscription subscription, JobExecutionResultImpl jobExecutionResult) {
        // First applies the shared subscription-start filter, reporting each of its warnings
        // through logWarn. Then, if the subscription has a termination date, it drops consos whose
        // current-mesure date is after that date, adding one warning per dropped conso. The list
        // is changed in place.
        ConsoCalculationUtils.excludeConsosBeforeSubscription(consos, subscription, warning -> logWarn(jobExecutionResult, "{}", warning));
        Date terminationDate = subscription.getTerminationDate();
        if (terminationDate != null) {
            consos.removeIf(conso -> {
                // A conso ending exactly on the termination date is kept.
                if (!conso.getDateCurrentMesure().after(terminationDate)) {
                    return false;
                }
                logWarn(jobExecutionResult, "Conso ignoree : fin posterieure a la resiliation de la souscription {}", subscription.getCode());
                return true;
            });
        }
    }

    /**
     * Returns a new list of the readings dated on or after the subscription date, in their
     * original order.
     */
    static List<Releve> readingsFromSubscription(List<Releve> readings, Date subscriptionDate) {
        return readings.stream()
            .filter(reading -> !reading.getDateReleve().before(subscriptionDate))
            .collect(Collectors.toList());
    }

    /**
     * Returns the earlier of the termination date and the requested date. With no termination
     * date, or one on or after the requested date, the requested date is returned.
     */
    static Date readingEndDate(Subscription subscription, Date requestedEndDate) {
        Date terminationDate = subscription.getTerminationDate();
        return terminationDate != null && terminationDate.before(requestedEndDate)
            ? terminationDate
            : requestedEndDate;
    }

    /**
     * Returns the first reading when it is not before the pivot, or when no reading is strictly
     * after the pivot. Otherwise it returns the first reading after the pivot, marks every earlier
     * reading NON_UTIL and removes it from the caller's list. The list must be sorted by date,
     * because findFirst relies on its order.
     */
    private Releve selectPremiereReleve(List<Releve> releveList) {
        Releve premiere = releveList.get(0);
        if (!premiere.getDateReleve().before(DATE_PIVOT_PREMIERE_RELEVE)) {
            return premiere;
        }
        // Premiere releve anterieure a la date pivot : on repart de la premiere releve posterieure
        // a cette date et on passe les releves precedentes en NON_UTIL
        Releve premiereRetenue = releveList.stream()
            .filter(releve -> releve.getDateReleve().after(DATE_PIVOT_PREMIERE_RELEVE))
            .findFirst()
            .orElse(null);
        if (premiereRetenue == null) {
            return premiere;
        }
        List<Releve> relevesAEcarter = releveList.stream()
            .filter(releve -> releve.getDateReleve().before(premiereRetenue.getDateReleve()))
            .collect(Collectors.toList());
        if (!relevesAEcarter.isEmpty()) {
            epiReleveService.updateStatus(relevesAEcarter, StatutReleve.NON_UTIL);
            releveList.removeAll(relevesAEcarter);
        }
        return premiereRetenue;
    }

    /**
     * Keeps a single relevé per day for the compteur (or the earliest pose and the latest dépose of that day
     * when there are some), sets the other relevés to NON_UTIL and sorts the list by date.
     *
     * @param releveList : releveList that need to be filtered
     */
    private void updateReleveList(List<Releve> releveList) {
        // A list of zero or one reading needs no change, and a null list is ignored.
        if (releveList == null || releveList.size() <= 1) {
            return;
        }
        // dayKey groups the readings by calendar day, keeping first-seen order.
        Map<Long, List<Releve>> relevesParJour = releveList.stream()
            .collect(Collectors.groupingBy(this::dayKey, LinkedHashMap::new, Collectors.toList()));
        List<Releve> relevesAGarder = new ArrayList<>();
        relevesParJour.forEach((jour, relevesDuJour) -> {
            if (relevesDuJour.size() == 1) {
                relevesAGarder.add(relevesDuJour.get(0));
                return;
            }
            List<Releve> poses = relevesDuJour.stream()
                .filter(releve -> releve.getNatureReleve() == NatureReleve.POSE)
                .collect(Collectors.toList());
            List<Releve> deposes = relevesDuJour.stream()
                .filter(releve -> releve.getNatureReleve() == NatureReleve.DEPOSE)
                .collect(Collectors.toList());
            // On a day with a POSE or DEPOSE, only the earliest POSE and the latest DEPOSE are
            // kept; every other reading of that day, even a billing one, is set aside. A day with
            // only DEPOSE readings keeps just the latest one.
            if (!poses.isEmpty() || !deposes.isEmpty()) {
                // Releves de meme jour avec pose/depose : on garde la premiere pose et la derniere depose.
                poses.stream().min(Comparator.comparing(Releve::getDateReleve)).ifPresent(relevesAGarder::add);
                deposes.stream().max(Comparator.comparing(Releve::getDateReleve)).ifPresent(relevesAGarder::add);
                return;
            }
            // Pas de pose/depose : meme jour, meme compteur -> garder la releve la plus pertinente (rang) puis la plus recente.
            int minRank = relevesDuJour.stream().mapToInt(this::releveRank).min().orElse(Integer.MAX_VALUE);
            List<Releve> candidats = relevesDuJour.stream().filter(releve -> releveRank(releve) == minRank).collect(Collectors.toList());
            Releve choisie = candidats.stream().max(Comparator.comparing(Releve::getDateReleve)).orElse(candidats.get(0));
            relevesAGarder.add(choisie);
        });
        // Readings not kept are marked NON_UTIL and removed from the caller's list in place, so
        // calculate sees one entry per day.
        List<Releve> relevesAEcarter = new ArrayList<>(releveList);
        relevesAEcarter.removeAll(relevesAGarder);
        if (!relevesAEcarter.isEmpty()) {
            epiReleveService.updateStatus(relevesAEcarter, StatutReleve.NON_UTIL);
            releveList.removeAll(relevesAEcarter);
        }
        // On reordonne par date.
        releveList.sort(Comparator.comparing(Releve::getDateReleve));
    }

    /** Rang de pertinence entre deux releves de meme jour : plus bas = prioritaire. */
    private int releveRank(Releve releve) {
        // Origin is checked before nature, so a FACTURE or AUTORLV reading outranks any nature;
        // natures not listed get the lowest priority, 6.
        if (releve.getOrigineReleve() == OrigineReleve.FACTURE) {
            return 1;
        }
        if (releve.getOrigineReleve() == OrigineReleve.AUTORLV) {
            return 2;
        }
        NatureReleve nature = releve.getNatureReleve();
        if (nature == NatureReleve.DEPOSE || nature == NatureReleve.POSE) {
            return 3;
        }
        if (nature == NatureReleve.UTILISATEUR) {
            return 4;
        }
        if (nature == NatureReleve.REEL) {
            return 5;
        }
        return 6;
    }

    /** Cle de jour totalement ordonnee (annee * 10000 + mois * 100 + jour). */
    private Long dayKey(Releve releve) {
        Calendar cal = Utils.getCalendarInstance(releve.getDateReleve());
        // Calendar months count from zero; because months and days are both below 100, the key
        // Y*10000+M*100+D separates and orders days the same way as the dates do.
        return cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100L + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the Releve to take into account for the jobInstance based on the reading day
     *
     * @param relevesByCompteur Map of Compteur's instance with its List of Releve
     * @param jourReleve        the calcul's day
     * @return correct Releve, null if there is no facture relevé in the month of jourReleve and no relevé
     *         within 10 days of jourReleve in that month
     */
    static Releve getLastReleve(Map<Compteur, List<Releve>> relevesByCompteur, Date jourReleve) {
        // Time is set to the last millisecond of jourReleve; the day grouping below uses
        // LocalDate, so only the day matters.
        Calendar c = Utils.newCalendar();
        c.setTime(jourReleve);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        List<Releve> res = new ArrayList<>();
        // For each meter, collects readings on jourReleve, then those i days after and before it
        // for i from 1 to 10, staying inside jourReleve's month. For example, with the 25th of a
        // 30-day month the window runs from the 15th to the 30th. Order within a meter is day 0,
        // +1, -1, +2 and so on, so nearer days come first.
        for (Compteur compteur : relevesByCompteur.keySet()) {
            List<Releve> lst = relevesByCompteur.get(compteur);
            Map<LocalDate, List<Releve>> relevesParJour = lst.stream()
                .filter(releve -> releve.getDateReleve() != null)
                .collect(Collectors.groupingBy(releve -> Utils.dateToLocalDate(releve.getDateReleve())));
            res.addAll(relevesParJour.getOrDefault(Utils.dateToLocalDate(c.getTime()), Collections.emptyList()));
            for (int i = 1; i <= 10; i++) {
                Date d = Utils.addDayToDate(c.getTime(), i);
                if (c.get(Calendar.DAY_OF_MONTH) + i <= c.getActualMaximum(Calendar.DATE)) {
                    res.addAll(relevesParJour.getOrDefault(Utils.dateToLocalDate(d), Collections.emptyList()));
                }
                d = Utils.addDayToDate(c.getTime(), -i);
                if (c.get(Calendar.DAY_OF_MONTH) - i >= 1) {
                    res.addAll(relevesParJour.getOrDefault(Utils.dateToLocalDate(d), Collections.emptyList()));
                }
            }
        }
        // A billing reading dated in jourReleve's month takes priority even outside the window.
        // The latest such reading across meters is chosen, and a same-valued reading of another
        // origin from the window may replace it.
        AtomicReference<Releve> lastReleveFacture = new AtomicReference<>();
        relevesByCompteur.forEach((compteur, releves) -> {
            releves.stream()
                .filter(releve -> releve.getOrigineReleve() == OrigineReleve.FACTURE
                    && Utils.isSameMonth(releve.getDateReleve(), jourReleve))
                .max(Comparator.comparing(Releve::getDateReleve))
                .ifPresent(releve -> {
                    if (lastReleveFacture.get() == null
                        || releve.getDateReleve().after(lastReleveFacture.get().getDateReleve())) {
                        lastReleveFacture.set(releve);
                    }
                });
        });
        if (lastReleveFacture.get() != null) {
            return findReleveOrigineDifferenteAvecMemeMesure(res, lastReleveFacture.get());
        }
        // null tells the caller there is no reading to calculate from.
        if (res.isEmpty()) {
            return null;
        }
        // Among several window readings the preference is FACTURE, then AUTORLV, then a REEL
        // nature. Otherwise, and always when there is a single reading, the first collected one is
        // returned: the nearest to jourReleve on the first meter iterated.
        if (res.size() > 1) {
            for (Releve r : res) {
                if (r.getOrigineReleve() == OrigineReleve.FACTURE) {
                    return findReleveOrigineDifferenteAvecMemeMesure(res, r);
                }
            }
            for (Releve r : res) {
                if (r.getOrigineReleve() == OrigineReleve.AUTORLV) {
                    return r;
                }
            }
            for (Releve r : res) {
                if (r.getNatureReleve() == NatureReleve.REEL) {
                    return r;
                }
            }
        }
        return res.get(0);
    }

    /**
     * Si une releve d'une autre origine que la releve facturee porte les memes valeurs de mesure,
     * on retient celle-ci, sinon la releve facturee.
     */
    private static Releve findReleveOrigineDifferenteAvecMemeMesure(List<Releve> releves, Releve releveFacture) {
        // Scans in list order and returns the first reading of another origin whose mesures match
        // the billed one; the billed reading itself is skipped because its origin is equal.
        for (Releve autre : releves) {
            if (autre.getOrigineReleve() == releveFacture.getOrigineReleve()) {
                continue;
            }
            if (hasMemesMesures(releveFacture, autre)) {
                return autre;
            }
        }
        return releveFacture;
    }

    private static boolean hasMemesMesures(Releve releveFacture, Releve autre) {
        // Every mesure of the billed reading needs a mesure with the same nature and poste, per
        // isSameNatureAndPosteHorosaisonier, and the same value in the other reading; only an EAi
        // that is null or zero may be missing. Extra mesures in the other reading are ignored, and
        // a billed reading with no mesures matches anything.
        for (Mesure mesure : releveFacture.getMesures()) {
            Optional<Mesure> correspondante = autre.getMesures().stream()
                .filter(m -> MesureFinder.isSameNatureAndPosteHorosaisonier(m, mesure))
                .findFirst();
            if (correspondante.isPresent()) {
                if (!sameValeur(mesure, correspondante.get())) {
                    return false;
                }
            } else if (!isEAiNulle(mesure)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValeur(Mesure a, Mesure b) {
        // Two null values count as equal and a single null does not; otherwise the int values are
        // compared, not the Integer references.
        Integer va = a.getMesure();
        Integer vb = b.getMesure();
        if (va == null || vb == null) {
            return Objects.equals(va, vb);
        }
        return va.intValue() == vb.intValue();
    }

    private static boolean isEAiNulle(Mesure mesure) {
        return mesure.getNatureMesure() == NatureMesure.EAi
            && (mesure.getMesure() == null || mesure.getMesure() == 0);
    }

    /**
     * Calculate the conso between previousReleve and currentReleve
     * Process all mesure, if a nature is rachat we check his validity on dateRachat
     *
     * @param previousReleve first Releve of the calculation
     * @param currentReleve last Releve of the calculation
     * @param dateRachat fixed array of two dates : [0] purchase start date, [1] purchase end date
     * @param subscriptionDate subscription date; if previousReleve is anterior to it, no consumption is computed
     * @return calculated conso
     */
    List<Conso> calculate(Releve previousReleve, Releve currentReleve, Date[] dateRachat, Date subscriptionDate) {
        List<Conso> consoList = new ArrayList<>();
        // Returns an empty list when the start reading precedes the subscription date; otherwise
        // it yields one conso per current mesure that has a matching previous mesure.
        if (subscriptionDate != null && previousReleve.getDateReleve().before(subscriptionDate)) {
            log.warn("Calcul conso ignoré : relève {} antérieure à la souscription {}", previousReleve.getId(), subscriptionDate);
            return consoList;
        }
        Compteur compteur = currentReleve.getCompteur();
        // The meter's read coefficient and wheel count come from the current reading's meter and
        // are passed to ConsoBuilderBT.calculConso.
        int coeffLecture = compteur.getCoefficientLecture();
        int nombreRoues = compteur.getNbRoues();
        for (Mesure currentMesure : currentReleve.getMesures()) {
            // EAi mesures are used only when rachat covers the whole interval: the start is on or
            // before the previous reading, and the end is absent or not before the current
            // reading. For example, a rachat period ending between the two readings skips EAi.
            if (currentMesure.getNatureMesure().equals(NatureMesure.EAi)) {
                if (dateRachat[0] == null
                    || dateRachat[0].getTime() > previousReleve.getDateReleve().getTime()
                    || (dateRachat[1] != null && dateRachat[1].getTime() < currentReleve.getDateReleve().getTime())
                ) {
                    continue;
                }
            }
            // For EA between an estimated previous reading and a non-estimated current reading,
            // the start moves to the latest non-estimated reading if that reading is not before
            // the subscription date. Because previousReleve is reassigned, every mesure processed
            // after this one also uses the new start.
            if (currentMesure.getNatureMesure().equals(NatureMesure.EA)) {
                if (currentReleve.getNatureReleve() != NatureReleve.ESTIME) {
                    if (previousReleve.getNatureReleve() == NatureReleve.ESTIME) {
                        Releve lastReleveNotEstimated = epiReleveService.findLatestRelevesNonEstimeByCompteurAndTypeEnergie(previousReleve);
                        if (lastReleveNotEstimated != null && (subscriptionDate == null || !lastReleveNotEstimated.getDateReleve().before(subscriptionDate))) {
                            previousReleve = epiReleveService.findByIdWithMesures(lastReleveNotEstimated.getId());
                        }
                    }
                }
            }
            Optional<Mesure> previousMesureOpt = previousReleve.getMesures().stream()
                .filter(mesure -> MesureFinder.isSameNatureAndPosteHorosaisonier(mesure, currentMesure))
                .findFirst();
            if (previousMesureOpt.isPresent()) {
                Mesure previousMesure = previousMesureOpt.get();
                int conso = ConsoBuilderBT.calculConso(previousMesure, currentMesure, coeffLecture, nombreRoues);
                Conso consoEntity = new Conso();
                consoEntity.setQuantite(BigDecimal.valueOf(conso));
                consoEntity.setCurrentMesure(currentMesure);
                consoEntity.setPreviousMesure(previousMesure);
                consoEntity.setStatut(StatutConso.A_VALORISER);
                // An estimated billing reading as the current reading yields an estimated conso,
                // with its start and end dates taken from the two readings. Otherwise dateConso is
                // the date of the current mesure's reading and no start date is set.
                if (currentReleve.getOrigineReleve().equals(OrigineReleve.FACTURE) && currentReleve.getNatureReleve().equals(NatureReleve.ESTIME)) {
                    consoEntity.setEstime(true);
                    consoEntity.setDateDebutConso(previousReleve.getDateReleve());
                    consoEntity.setDateConso(currentReleve.getDateReleve());
                } else {
                    consoEntity.setEstime(false);
                    consoEntity.setDateConso(currentMesure.getReleve().getDateReleve());
                }
                // EA gives ENERGIE_ACTIVE; every other nature, EAi included, gives PRODUCTION.
                consoEntity.setTypeConso(currentMesure.getNatureMesure().equals(NatureMesure.EA) ? TypeConso.ENERGIE_ACTIVE : TypeConso.PRODUCTION);
                consoList.add(consoEntity);
            } else if (currentMesure.getMesureEffective() != 0) {
                log.warn("Il n'y a pas de mesure {} correspondante dans la relève précédente {} !", currentMesure.getNatureMesure().name(), previousReleve.getId());
            }
        }
        log.info("CalculConsoBTJobBean terminé, {} consos créées", consoList.size());
        return consoList;
    }

    /**
     * Get the start date and last available date of the service PROD_RACHAT_EAi
     *
     * @param subscription Subscription to check for service instance
     * @return array of two dates [0] start date, [1] last available date (can be null)
     */
    public Date[] getDateRachat(Subscription subscription) {
        // Across all PROD_RACHAT_EAi service instances, keeps the earliest subscription date and
        // the latest effective end date. With two instances, the earlier start and the later end
        // are kept even when they come from different instances. [1] stays null when no instance
        // has an end date, and calculate treats that as open-ended.
        Date[] dateRachat = {null, null};
        serviceInstanceService.findBySubscription(subscription)
            .forEach(serviceInstance -> {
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

    private void logWarn(JobExecutionResultImpl jobExecutionResult, String str, String code) {
        // Each call counts one item with warning, so a single subscription can add several. Every
        // {} in the registered message is replaced by the code; a null or empty code logs the
        // message unchanged.
        jobExecutionResult.addNbItemsProcessedWithWarning(1);
        if (code == null || code.isEmpty()) {
            log.warn(str);
            jobExecutionResult.registerWarning(str);
        } else {
            log.warn(str, code);
            jobExecutionResult.registerWarning(str.replace("{}", code));
        }
    }

    private void logError(JobExecutionResultImpl jobExecutionResult, String str, String code, Exception exception) {
        // Each call counts one item with error, and a non-null exception is logged through
        // JobErrorLogger. Every {} in the registered message is replaced by the code, or by an
        // empty string when there is no code.
        jobExecutionResult.addNbItemsProcessedWithError(1);
        if (exception == null) {
            if (code == null) {
                log.error(str);
            } else {
                log.error(str, code);
            }
        } else {
            if (code == null) {
                JobErrorLogger.error(log, exception, str);
            } else {
                JobErrorLogger.error(log, exception, str, code);
            }
        }
        jobExecutionResult.registerError(str.replace("{}", code == null ? "" : code));
    }
}
