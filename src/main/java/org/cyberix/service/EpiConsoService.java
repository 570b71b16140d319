package org.cyberix.service;

import eec.epi.constant.enums.conso.StatutConso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.hibernate.LazyInitializationException;
import org.cyberix.model.conso.Conso;
import org.cyberix.repository.ConsoRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Etat Conso
 *
 */
@Stateless
public class EpiConsoService extends ConsoRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiConsoService.class);

    /**
     * Rechercher les consos par statut
     *
     * @param statut StatutConso
     * @return list de Conso
     */

    public List<Conso> findAllByStatut(StatutConso statut) {
        return findAllByCustomAttribute("statut", statut);
    }

    /**
     * Recherche les consos par statut et par billing cycle
     */
    @Override
    public List<Conso> findAllByStatutAndBillingCycleId(StatutConso statut, Long billingCycleId) {
        List<Conso> consos = super.findAllByStatutAndBillingCycleId(statut, billingCycleId);

        // Force loading of relations BEFORE entities become detached
        consos.forEach(conso -> {
            // Each conso must have an effective mesure with a releve, because the chain is not
            // null-checked.
            Hibernate.initialize(conso.getEffectiveMesure());
            Hibernate.initialize(conso.getEffectiveMesure().getReleve());
            Hibernate.initialize(conso.getEffectiveMesure().getReleve().getPds());
        });

        return consos;
    }

    @Override
    public int changeStatut(List<Long> conso, StatutConso statut) {
        return super.changeStatut(conso, statut);
    }

    @Override
    public List<Long> findAllByMesureId(Long mesureId) {
        return super.findAllByMesureId(mesureId);
    }

    /**
     * Trouver toutes les consos physiques associées à une mesure (comme mesure courante ou relève associée).
     *
     * @param mesureId id de la mesure
     * @return liste des consos associées à la mesure
     */
    @Override
    public List<Conso> findAllConsosByMesureId(Long mesureId) {
        return super.findAllConsosByMesureId(mesureId);
    }

    /**
     * Recherche les consos estimées via les mesures physiques associées à une mesure spécifique
     * @return Liste de Conso
     */
    @Override
    public List<Conso> findEstimatedConsosBySubscriptionAndPreviousMesure(Long subscriptionId, Long previousMesureId) {
        return super.findEstimatedConsosBySubscriptionAndPreviousMesure(subscriptionId, previousMesureId);
    }

    /**
     * Recherche les consos estimées par subscription et plage de temps.
     *
     * @param subscriptionId Id de la subscription
     * @param debut Date de début
     * @param fin Date de fin
     * @return Liste de Conso résultante
     */
    @Override
    public List<Conso> findEstimatedConsosBySubscriptionAndDateRange(Long subscriptionId, Date debut, Date fin) {
        List<Conso> consos = super.findEstimatedConsosBySubscriptionAndDateRange(subscriptionId, debut, fin);

        // Force loading of relations BEFORE entities become detached
        consos.forEach(conso -> {
            // The previous mesure and its releve are optional here, so each level is checked
            // before it is loaded.
            if (conso.getPreviousMesure() != null) {
                Hibernate.initialize(conso.getPreviousMesure());
                if (conso.getPreviousMesure().getReleve() != null) {
                    Hibernate.initialize(conso.getPreviousMesure().getReleve());
                    Hibernate.initialize(conso.getPreviousMesure().getReleve().getPds());
                }
            }
        });

        return consos;
    }

    /**
     * Recherche les consos physiques liées aux invoice lines.
     *
     * @param invoiceLineIds Liste des ID des invoice lines (Long) auxquels les consos sont liées.
     * @return Liste de Conso
     */
    @Override
    public List<Conso> findRealConsosBackingInvoiceLines(List<Long> invoiceLineIds) {
        List<Conso> consos = super.findRealConsosBackingInvoiceLines(invoiceLineIds);

        // Force loading of relations BEFORE entities become detached
        for (Conso conso : consos) {
            if (conso.getPreviousMesure() != null) {
                Hibernate.initialize(conso.getPreviousMesure());
                if (conso.getPreviousMesure().getReleve() != null) {
                    Hibernate.initialize(conso.getPreviousMesure().getReleve());
                    Hibernate.initialize(conso.getPreviousMesure().getReleve().getPds());
                }
            }
            // For the current mesure only the releve is loaded, not its pds.
            if (conso.getCurrentMesure() != null) {
                Hibernate.initialize(conso.getCurrentMesure());
                if (conso.getCurrentMesure().getReleve() != null) {
                    Hibernate.initialize(conso.getCurrentMesure().getReleve());
                }
            }
        }

        return consos;
    }

    /**
     * Suppression de toutes les consos associées à une mesure spécifique.
     *
     * @param mesureId id de la mesure dont on veut supprimer les consos
     */
    public void deleteAllConsosByMesureId(Long mesureId) {
        // Each conso is removed one at a time. A mesure without consos removes nothing.
        List<Conso> consos = findAllConsosByMesureId(mesureId);
        for (Conso conso : consos) {
            remove(conso);
        }
    }

    /**
     * Calcul de la moyenne journalière des consommations des compteurs sélectionnés
     *
     * @param consos : liste des consommations
     * @return BigDecimal : valeur arrondie à 2 décimales
     */
    public BigDecimal calculateDailyAverage(List<Conso> consos) {

        BigDecimal total = BigDecimal.ZERO;
        int count = 0;

        for (Conso conso : consos) {

            Date endDate = conso.getDateCurrentMesure();
            Date startDate;

            // A conso whose start date cannot be read, for example because the previous mesure is
            // no longer loadable, is skipped instead of failing the whole average.
            try {
                startDate = conso.getDatePreviousMesure();
            }
            catch (LazyInitializationException | NullPointerException e) {

                log.warn("Impossible de déterminer la date de début pour la conso {} : "
                        + "elle est ignorée dans le calcul de la moyenne journalière", conso.getId());

                continue;
            }

            if (startDate != null && endDate != null) {
                BigDecimal quantite = conso.getQuantite();

                long diffInMillis = endDate.getTime() - startDate.getTime();
                // Conversion truncates to whole days, so 36 hours counts as 1 day and anything
                // under 24 hours as 0.
                long days = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);


                // Intervals shorter than one day are skipped, which avoids division by zero.
                if (days == 0) {
                    continue;
                }

                BigDecimal jours = BigDecimal.valueOf(days);

                // Each daily value is rounded to 2 decimals before summing, then the mean is
                // rounded again. For example, 100 over 3 days gives 33.33 per day.
                BigDecimal daily = quantite.divide(jours, 2, RoundingMode.HALF_UP);
                total = total.add(daily);
                count++;
            }
        }

        // With no usable conso, including an empty list, the average is zero.
        if (count == 0) {
            return BigDecimal.ZERO;
        }

        return total.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
    }

}
