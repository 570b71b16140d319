/*
 * Static, stateless helpers: filtering readings and consos by a subscription's dates, active
 * energy with or without losses, Joule and iron loss coefficients, cos phi, and maximum power
 * corrected into kW and kVA. ConsoBuilderHTA computes the loss coefficients and cos phi first,
 * then feeds them into the energy and power formulas.
 */
package org.cyberix.admin.calculators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.cyberix.model.Perte;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;

/**
 * Classe utilitaire de calcul des consommations énergétiques : énergie active avec ou sans pertes,
 * coefficients de pertes Joule et fer, cosinus phi et puissance maximale atteinte corrigée.
 */
public class ConsoCalculationUtils {

    private ConsoCalculationUtils() {
        throw new IllegalStateException("Classe utilitaire, ne pas instancier");
    }

    // Relevés compris dans la période de souscription
    public static List<Releve> readingsWithinSubscription(List<Releve> readings, Subscription subscription) {
        Date startDate = subscription.getSubscriptionDate();
        Date terminationDate = subscription.getTerminationDate();

        // Both ends are inclusive, so a reading dated exactly on the subscription or termination
        // date is kept. A null termination date leaves the period open.
        return readings.stream()
                .filter(reading -> !reading.getDateReleve().before(startDate)
                        && (terminationDate == null || !reading.getDateReleve().after(terminationDate)))
                .collect(Collectors.toList());
    }

    // Elimination des consommations dont le début est antérieur à la date de souscription
    // (compte-rendu des consommations éliminées via le consumer)
    public static void excludeConsosBeforeSubscription(List<Conso> consos, Subscription subscription, Consumer<String> reportWarning) {
        Date subscriptionDate = subscription.getSubscriptionDate();
        // Removes in place, so the list must allow removal. Strict before() keeps a conso starting
        // exactly on the subscription date, and each removed conso is reported once.
        consos.removeIf(conso -> {
            Date startDate = conso.getDatePreviousMesure();
            if (startDate.before(subscriptionDate)) {
                reportWarning.accept("Conso " + conso.getTypeConso() + " ignoree pour la souscription "
                        + subscription.getCode() + " : debut " + startDate + " anterieur a la date de souscription "
                        + subscriptionDate);
                return true;
            }
            return false;
        });
    }

    // ENERGIE ACTIVE
    public static double calculateConsoEnergieActiveSansPertes(int differenceIndexActivePower, int coefRepartion) {
        return differenceIndexActivePower * coefRepartion;
    }

    // ENERGIE ACTIVE
    public static double calculateConsoEnergieActiveAvecPertes(int differenceIndexActivePower, double coefJoule, double coefFer, long nombreHeures, int coefRepartion) {
        // coefJoule scales the index difference, and iron losses are added per hour; coefRepartion
        // multiplies both terms.
        return (differenceIndexActivePower * coefJoule * coefRepartion) + (coefFer * nombreHeures * coefRepartion);
    }

    // PERTES JOULE
    public static double calculatePerteJoule(int puissanceMaxAtteinte, Perte perte, long longueurConducteur, long puissanceTransformateur) {
        // Line loss grows with Pmax and conductor length. For example, Pmax 100 and length 1000
        // give 0.3. With a load loss of 10 and a transformer of 250, the coefficient is 1 + (10.3
        // x 100) / 62500, about 1.0165.
        double perteLigne = 0.000003 * puissanceMaxAtteinte * longueurConducteur;
        return 1 + ((perte.getPerteCharge() + perteLigne) * puissanceMaxAtteinte) / (puissanceTransformateur * puissanceTransformateur);
    }

    // PERTES FER
    public static double calculatePerteFer(Perte perte, Long puissanceReservee, long puissanceTransformateur) {
        // No-load loss scaled by reserved over transformer power, for example 500 x 200 / 400 =
        // 250. The builder checks that puissanceReservee is non-null before calling.
        return perte.getPerteAVide() * puissanceReservee / puissanceTransformateur;
    }

    // COSINUS PHI
    public static BigDecimal calculateCosPhi(double activePower, double reactivePower, Pds pds) {
        // A zero active difference returns 1.00 instead of dividing by zero; any non-finite result
        // below does the same.
        if (activePower == 0) return BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
        double tanPhi = reactivePower / activePower;
        // The flag adds 0.13 to tan phi, so tan 0.5 becomes 0.63 and cos phi drops from 0.89 to
        // 0.85.
        if (pds.isCoefTanPhi()) tanPhi += 0.13;
        double cosPhi = 1 / Math.sqrt(1 + Math.pow(tanPhi, 2));
        if (Double.isNaN(cosPhi) || Double.isInfinite(cosPhi)) return BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
        return BigDecimal.valueOf(cosPhi).setScale(2, RoundingMode.HALF_UP);
    }

    // PUISSANCE MAX ATTEINTE KVA
    public static BigDecimal calculatePmaxAtteinteCorrigeSansPertes(int puissanceMaxAtteinte, BigDecimal cosPhi) {
        return BigDecimal.valueOf(puissanceMaxAtteinte).divide(cosPhi, 0, RoundingMode.HALF_UP);
    }

    // PUISSANCE MAX ATTEINTE KVA
    public static BigDecimal calculatePmaxAtteinteCorrigeAvecPertesEnKva(int puissanceMaxAtteinte, BigDecimal cosPhi, double coefJoule, double coefFer) {
        // The kW value is rounded to a whole number before dividing. For example, Pmax 400,
        // coefJoule 1.0165 and coefFer 250 give 657 kW, and 657 / 0.89 gives 738 kVA.
        return calculatePmaxAtteinteCorrigeAvecPertesEnKw(puissanceMaxAtteinte, coefJoule, coefFer)
                .divide(cosPhi, 0, RoundingMode.HALF_UP);
    }

    // PUISSANCE MAX ATTEINTE KW
    public static BigDecimal calculatePmaxAtteinteCorrigeAvecPertesEnKw(int puissanceMaxAtteinte, double coefJoule, double coefFer) {
        return BigDecimal.valueOf((puissanceMaxAtteinte * coefJoule) + coefFer).setScale(0, RoundingMode.HALF_UP);
    }
}
