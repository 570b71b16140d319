/*
 * Turns the readings of one meter into Conso records: reactive energy, cos phi, active energy
 * (optionally with Joule and iron losses), maximum power reached in kVA and kW, and production.
 * buildConsoList first has ReleveInfo pick the earliest and latest readings that carry an
 * active-energy measure, plus the reading with the highest valid reached power. calculateConsoList
 * then derives index differences from those readings, takes the formulas from
 * ConsoCalculationUtils and the lookups from MesureFinder, and wraps each value through
 * buildConso. Any exception raised inside is logged once and rethrown as a BusinessException.
 */
package org.cyberix.admin.calculators;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.JobErrorLogger;
import org.cyberix.model.Perte;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilitaire de calcul de consommation pour les PDS HTA.
 * Construit les consommations (énergie active et réactive, cosinus phi, puissance maximale atteinte, production)
 * à partir des relevés d'un compteur, avec ou sans prise en compte des pertes.
 */
public class ConsoBuilderHTA {

    private static final Logger log = LoggerFactory.getLogger(ConsoBuilderHTA.class);

    private ConsoBuilderHTA() {
        throw new IllegalStateException("Classe utilitaire statique, ne pas instancier");
    }

    /**
     * Méthode publique d'entrée. Calcule toutes les consommations HTA pour un PDS
     * à partir d'une liste de relevés.
     */
    public static List<Conso> buildConsoList(List<Releve> releveList, Perte perte, Long puissanceReservee, Date[] dateRachat) throws BusinessException {
        // Any failure, including the checks below, is logged and rethrown as a BusinessException.
        // The message names the PDS of the first reading, if any.
        try {
            // Throws for an empty list (from get(0)), for a single reading, or when no reading
            // carries an active-energy measure. Each of these ends up in the catch below.
            ReleveInfo releveInfo = ReleveInfo.getReleveInfo(releveList);
            if (releveInfo.previousReleve == null) {
                return List.of(); // On sort maintenant si pas de relevé précédent.
            }

            return calculateConsoList(releveInfo, perte, puissanceReservee, dateRachat);
        } catch (Exception e) {
            // An empty list gives the fallback label. Otherwise the PDS of the first element is
            // named, even when the failure came from another reading.
            String idPds = releveList.isEmpty() ? "inconnu" : releveList.get(0).getPds().getIdPds();
            JobErrorLogger.error(log, e, "Impossible de calculer la consommation pour le PDS : {} ({})", idPds, e.getMessage());
            throw new BusinessException("Impossible de calculer la consommation pour le PDS : " + idPds + " (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Construit la liste complète des consommations à partir des relevés.
     */
    private static List<Conso> calculateConsoList(ReleveInfo releveInfo, Perte perte, Long puissanceReservee, Date[] dateRachat) {
        // Losses apply only when both a Perte and a reserved power are given. With either missing,
        // there is no ENERGIE_ACTIVE_SANS_PERTES entry and active energy equals the raw index
        // difference.
        boolean avecPertes = perte != null && puissanceReservee != null;
        StatutConso statutConso = StatutConso.A_VALORISER;
        List<Conso> consoList = new ArrayList<>();

        Optional<Mesure> previousMesureActivePower = MesureFinder.getMesureByNatureMesure(releveInfo.previousReleve, NatureMesure.EA);
        Optional<Mesure> currentMesureActivePower = MesureFinder.getMesureByNatureMesure(releveInfo.currentReleve, NatureMesure.EA);

        if (previousMesureActivePower.isEmpty() || currentMesureActivePower.isEmpty()) {
            throw new ScriptBusinessException("Mesure d'énergie active précédente ou courante introuvable");
        }

        // Plain difference with no wrap-around handling, scaled by the reading coefficient
        // truncated by intValue(). For example, indexes 1200 then 1500 with coefficient 40 give
        // 12000. When only one reading has EA, previous and current are the same reading and this
        // is 0.
        int differenceIndexActivePower = (currentMesureActivePower.get().getMesureEffective() - previousMesureActivePower.get().getMesureEffective())
                * releveInfo.compteur.getCoefficientLecture().intValue();

        Optional<Mesure> previousMesureReactivePower = MesureFinder.getMesureByNatureMesure(releveInfo.previousReleve, NatureMesure.ER);
        Optional<Mesure> currentMesureReactivePower = MesureFinder.getMesureByNatureMesure(releveInfo.currentReleve, NatureMesure.ER);

        if (previousMesureReactivePower.isEmpty() || currentMesureReactivePower.isEmpty()) {
            throw new ScriptBusinessException("Mesure d'énergie réactive précédente ou courante introuvable");
        }

        int differenceIndexReactivePower = (currentMesureReactivePower.get().getMesureEffective() - previousMesureReactivePower.get().getMesureEffective())
                * releveInfo.compteur.getCoefficientLecture().intValue();

        // Création des consommations liées à l'énergie réactive et au cosinus Phi
        consoList.add(buildConso(BigDecimal.valueOf(differenceIndexReactivePower), previousMesureReactivePower.get(), currentMesureReactivePower.get(),
                TypeConso.ENERGIE_REACTIVE, statutConso));
        // The int differences widen to double. For example, 12000 active and 6000 reactive give
        // tan 0.5 and cos phi 0.89, which is stored against the reactive measures.
        BigDecimal cosPhi = ConsoCalculationUtils.calculateCosPhi(differenceIndexActivePower, differenceIndexReactivePower, releveInfo.pds);
        consoList.add(buildConso(cosPhi, previousMesureReactivePower.get(), currentMesureReactivePower.get(), TypeConso.COSINUS_PHI, statutConso));

        // Mesure de puissance atteinte valide (jamais null), éventuellement vide.
        Optional<Mesure> currentMesurePmax = MesureFinder.getPuissanceAtteinteValide(releveInfo.puissanceMaxReleve);
        // A missing Pmax is fatal only when no reading after the first has any PA measure. If PA
        // measures exist but all are 100000 or more, the run goes on with a warning and no power
        // consos.
        if (currentMesurePmax.isEmpty() && !releveInfo.hasPuissanceAtteinte) {
            throw new ScriptBusinessException("Mesure de puissance maximale atteinte introuvable");
        } else if (currentMesurePmax.isEmpty()) {
            log.warn("Aucune puissance atteinte exploitable pour le PDS {} : consos de puissance max non calculées", releveInfo.pds.getIdPds());
        }
        // 0 stands for an absent Pmax. With 0, the Joule coefficient is exactly 1, so active
        // energy gets only the iron losses added to the index difference.
        int puissanceMaxAtteinte = currentMesurePmax.map(Mesure::getMesureEffective).orElse(0);

        if (avecPertes) {
            // Calcul avec pertes Joule/Fer
            double coefJoule = ConsoCalculationUtils.calculatePerteJoule(puissanceMaxAtteinte, perte, releveInfo.pds.getLongueurConducteur(), releveInfo.pds.getPuissanceTransformateur());
            double coefFer = ConsoCalculationUtils.calculatePerteFer(perte, puissanceReservee, releveInfo.pds.getPuissanceTransformateur());
            // Whole hours between the two readings, over which the iron losses are counted.
            long nombreHeures = calculateHoursBetweenDates(releveInfo.currentReleve.getDateReleve(), releveInfo.previousReleve.getDateReleve());
            // A repartition coefficient of 1 leaves values unscaled. For example, difference
            // 12000, coefJoule 1.02 and coefFer 0.5 over 720 hours give 12240 + 360 = 12600.
            double consoEnergieActive = ConsoCalculationUtils.calculateConsoEnergieActiveAvecPertes(differenceIndexActivePower, coefJoule, coefFer, nombreHeures, 1);
            consoList.add(buildConso(BigDecimal.valueOf(consoEnergieActive), previousMesureActivePower.get(), currentMesureActivePower.get(), TypeConso.ENERGIE_ACTIVE, statutConso));
            consoList.add(buildConso(BigDecimal.valueOf(differenceIndexActivePower), previousMesureActivePower.get(), currentMesureActivePower.get(), TypeConso.ENERGIE_ACTIVE_SANS_PERTES, statutConso));
            if (currentMesurePmax.isPresent()) { // Puissances maximales atteintes corrigées avec les pertes
                // Power consos pair the previous EA measure with the PA measure, so their previous
                // measure is the active-energy one.
                consoList.add(buildConso(ConsoCalculationUtils.calculatePmaxAtteinteCorrigeAvecPertesEnKva(puissanceMaxAtteinte, cosPhi, coefJoule, coefFer), previousMesureActivePower.get(), currentMesurePmax.get(), TypeConso.PUISSANCE_MAX_ATTEINTE_KVA, statutConso));
                consoList.add(buildConso(ConsoCalculationUtils.calculatePmaxAtteinteCorrigeAvecPertesEnKw(puissanceMaxAtteinte, coefJoule, coefFer), previousMesureActivePower.get(), currentMesurePmax.get(), TypeConso.PUISSANCE_MAX_ATTEINTE_KW, statutConso));
            }
        } else {
            // Sans pertes
            if (currentMesurePmax.isPresent()) {
                // Without losses, kVA is the raw Pmax divided by cos phi and kW is the raw Pmax
                // itself. For example, 400 and 0.89 give 449 kVA and 400 kW.
                consoList.add(buildConso(ConsoCalculationUtils.calculatePmaxAtteinteCorrigeSansPertes(puissanceMaxAtteinte, cosPhi), previousMesureActivePower.get(), currentMesurePmax.get(), TypeConso.PUISSANCE_MAX_ATTEINTE_KVA, statutConso));
                consoList.add(buildConso(BigDecimal.valueOf(puissanceMaxAtteinte), previousMesureActivePower.get(), currentMesurePmax.get(), TypeConso.PUISSANCE_MAX_ATTEINTE_KW, statutConso));
            }
            double consoEnergieActive = ConsoCalculationUtils.calculateConsoEnergieActiveSansPertes(differenceIndexActivePower, 1);
            consoList.add(buildConso(BigDecimal.valueOf(consoEnergieActive), previousMesureActivePower.get(), currentMesureActivePower.get(), TypeConso.ENERGIE_ACTIVE, statutConso));
        }

        // Ajout de la consommation de production si nécessaire
        addConsoProduction(consoList, releveInfo, statutConso, dateRachat);

        // Entry order: reactive energy, cos phi, then the active and power consos (ordered
        // differently in the two branches), then production if any.
        return consoList;
    }

    /**
     * Ajoute la consommation liée à la production (EAi) si les dates de rachat couvrent la période.
     */
    private static void addConsoProduction(List<Conso> consoList, ReleveInfo releveInfo, StatutConso statutConso, Date[] dateRachat) {
        // Production reads the EAi measures of the same two readings chosen for active energy. If
        // either is missing, nothing is added.
        Optional<Mesure> previousMesureProduction = MesureFinder.getMesureByNatureMesure(releveInfo.previousReleve, NatureMesure.EAi);
        Optional<Mesure> currentMesureProduction = MesureFinder.getMesureByNatureMesure(releveInfo.currentReleve, NatureMesure.EAi);

        if (previousMesureProduction.isPresent() && currentMesureProduction.isPresent()) {
            // Production counts when buyback started on or before the previous reading and has no
            // end or ends on or after the current reading. dateRachat needs at least two entries,
            // start then end.
            boolean excedentEnregistre = dateRachat[0] != null && dateRachat[0].getTime() <= previousMesureProduction.get().getReleve().getDateReleve().getTime()
                    && (dateRachat[1] == null || dateRachat[1].getTime() >= currentMesureProduction.get().getReleve().getDateReleve().getTime());
            // A null start date gives no production conso, and a null end date leaves the buyback
            // open-ended. dateRachat is only read when both EAi measures exist.
            if (excedentEnregistre) {
                int differenceIndexProduction = (currentMesureProduction.get().getMesureEffective() -
                        previousMesureProduction.get().getMesureEffective()) * releveInfo.compteur.getCoefficientLecture().intValue();
                consoList.add(buildConso(BigDecimal.valueOf(differenceIndexProduction), previousMesureProduction.get(), currentMesureProduction.get(), TypeConso.PRODUCTION, statutConso));
            }
        }
    }

    /**
     * Construit un objet Conso à partir des paramètres.
     */
    public static Conso buildConso(BigDecimal quantite, Mesure previousMesure, Mesure currentMesure, TypeConso typeConso, StatutConso statutConso) {
        // Cos phi keeps two decimals; every other type is rounded half up to a whole number, so
        // 12600.5 becomes 12601.
        BigDecimal quantiteRounded = switch (typeConso) {
            case COSINUS_PHI -> quantite.setScale(2, RoundingMode.HALF_UP);
            default -> quantite.setScale(0, RoundingMode.HALF_UP);
        };

        return Conso.builder()
                .quantite(quantiteRounded)
                .typeConso(typeConso)
                .previousMesure(previousMesure)
                .currentMesure(currentMesure)
                .statut(statutConso)
                .build();
    }

    /**
     * Calcul simple du nombre d'heures entières entre deux dates, sans tenir compte du changement d'heure.
     */
    private static long calculateHoursBetweenDates(Date date1, Date date2) {
        // The absolute value makes argument order irrelevant. Integer division drops the
        // remainder, so 90 minutes count as 1 hour and 30 days as 720.
        return Math.abs(date2.getTime() - date1.getTime()) / (60 * 60 * 1000);
    }

    /**
     * Classe interne contenant les informations des relevés (utile pour le calcul).
     */
    private static class ReleveInfo {

        /**
         * Taken from the first element of the list; the other readings' PDS and meter are not
         * read.
         */
        private Pds pds;
        private Compteur compteur;
        private Releve currentReleve;
        private Releve previousReleve;
        /**
         * Reading whose first valid PA is highest, searched from the second list element on.
         */
        private Releve puissanceMaxReleve;
        /**
         * True when any reading from the second element on has a PA measure, valid or not.
         */
        private boolean hasPuissanceAtteinte;

        /**
         * Needs a non-empty list with at least two readings. A one-element list throws here,
         * naming the meter and the PDS.
         */
        public static ReleveInfo getReleveInfo(List<Releve> releveList) throws BusinessException {
            Pds pds = releveList.get(0).getPds();
            Compteur compteur = releveList.get(0).getCompteur();
            if (releveList.size() == 1) {
                throw new ScriptBusinessException("Une seule relève trouvée pour le compteur " + compteur.getNumCompteur() + " du PDS " + pds.getIdPds() + ", impossible de calculer la consommation !");
            }
            // Readings without active energy are dropped first, so they can never become the
            // previous or current reading.
            List<Releve> relevesEA = releveList.stream()
                    .filter(r -> MesureFinder.getMesureByNatureMesure(r, NatureMesure.EA).isPresent())
                    .collect(Collectors.toList());
            Releve currentReleve = relevesEA.stream()
                    .max(Comparator.comparing(Releve::getDateReleve))
                    .orElseThrow(() -> new ScriptBusinessException("Relève courante avec une mesure d'énergie active introuvable"));
            // Earliest EA reading by date. When only one reading has EA, it is the same object as
            // currentReleve.
            Releve previousReleve = (releveList.size() != 1) ? relevesEA.stream()
                    .min(Comparator.comparing(Releve::getDateReleve))
                    .orElseThrow(() -> new ScriptBusinessException("Relève précédente avec une mesure d'énergie active introuvable")) : null;
            // skip(1) leaves out the first element as given, not the earliest by date, since the
            // list is not sorted here. Readings with no valid PA compare as 0. With two or more
            // readings this never throws, and it may return a reading with no usable PA.
            Releve maxEffectiveMeasureReleve = releveList.stream()
                    .skip(1)
                    .max(// On compare sur la puissance atteinte valide (0 si absente).
                            Comparator.comparing(r -> MesureFinder.getPuissanceAtteinteValide(r).map(Mesure::getMesureEffective).orElse(0)))
                    .orElseThrow(() -> new ScriptBusinessException("Relève portant la puissance maximale atteinte introuvable"));
            // Invalid PA values count here too, which lets calculateConsoList tell an absent PA
            // (error) from only aberrant ones (warning).
            boolean hasPuissanceAtteinte = releveList.stream().skip(1)
                    .anyMatch(r -> MesureFinder.getMesureByNatureMesure(r, NatureMesure.PA).isPresent());

            // Journalisation des puissances atteintes ignorées pour valeur aberrante
            releveList.stream().skip(1)
                    .flatMap(r -> r.getMesures().stream())
                    .filter(m -> NatureMesure.PA.equals(m.getNatureMesure()) && !MesureFinder.isPuissanceAtteinteValide(m))
                    .forEach(m -> log.warn("Puissance atteinte ignorée (valeur aberrante {} >= {}) : PDS {}, relevé {}",
                            m.getMesureEffective(), MesureFinder.PUISSANCE_ATTEINTE_MAX_VALIDE, pds.getIdPds(), m.getReleve().getId()));

            return new ReleveInfo(pds, compteur, currentReleve, previousReleve, maxEffectiveMeasureReleve, hasPuissanceAtteinte);
        }

        public ReleveInfo(Pds pds, Compteur compteur, Releve currentReleve, Releve previousReleve, Releve puissanceMaxReleve, boolean hasPuissanceAtteinte) {
            this.pds = pds;
            this.compteur = compteur;
            this.currentReleve = currentReleve;
            this.previousReleve = previousReleve;
            this.puissanceMaxReleve = puissanceMaxReleve;
            this.hasPuissanceAtteinte = hasPuissanceAtteinte;
        }
    }
}
