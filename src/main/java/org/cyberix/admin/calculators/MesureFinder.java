package org.cyberix.admin.calculators;

import eec.epi.constant.enums.mesure.NatureMesure;

import java.util.Optional;

import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitaire permettant de rechercher les mesures contenues dans un relevé de compteur
 * selon leur nature, et de valider les mesures de puissance atteinte (PA).
 */
public class MesureFinder {

    private static final Logger log = LoggerFactory.getLogger(MesureFinder.class);

    /**
     * The bound is exclusive: 99 999 is valid and 100 000 is not.
     */
    public static final int PUISSANCE_ATTEINTE_MAX_VALIDE = 100_000;

    private MesureFinder() {
        throw new IllegalStateException("Classe utilitaire statique, ne pas instancier");
    }

    public static Optional<Mesure> getMesureByNatureMesure(Releve releve, NatureMesure natureMesure) {
        // Returns only the first match, whatever its posteHorosaisonnier. Every mesure in the
        // reading must have a non-null nature.
        return releve.getMesures().stream()
                .filter(mesure -> mesure.getNatureMesure().equals(natureMesure))
                .findFirst();
    }

    /**
     * Retourne la première mesure de puissance atteinte (PA) valide (strictement inférieure à 100 000).
     */
    public static Optional<Mesure> getPuissanceAtteinteValide(Releve releve) {
        // The PA comparison is null-safe. Later valid PA mesures in the same reading are ignored.
        return releve.getMesures().stream()
                .filter(mesure -> NatureMesure.PA.equals(mesure.getNatureMesure()))
                .filter(MesureFinder::isPuissanceAtteinteValide)
                .findFirst();
    }

    /**
     * Indique si une mesure de puissance atteinte (PA) est exploitable.
     * Une valeur supérieure ou égale à 100 000 est considérée comme aberrante et exclue des calculs.
     */
    public static boolean isPuissanceAtteinteValide(Mesure mesure) {
        return mesure.getMesureEffective() < PUISSANCE_ATTEINTE_MAX_VALIDE;
    }

    /**
     * Returns false if either mesure or its nature is null. The first mesure's posteHorosaisonnier
     * must be non-null, since equals is called on it.
     */
    public static boolean isSameNatureAndPosteHorosaisonier(Mesure mesure, Mesure currentMesure) {
        if (mesure == null || mesure.getNatureMesure() == null || currentMesure == null || currentMesure.getNatureMesure() == null)
            return false;
        else
            return mesure.getNatureMesure().equals(currentMesure.getNatureMesure())
                    && mesure.getPosteHorosaisonnier().equals(currentMesure.getPosteHorosaisonnier());
    }

}
