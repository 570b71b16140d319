/*
 * Computes the consumption between two readings of a meter as the index difference times the
 * reading coefficient. It switches to a wrap-around formula when the current reading is coded "Z",
 * or when it is an invoice reading whose index went down.
 */
package org.cyberix.admin.calculators;

import eec.epi.constant.enums.releve.OrigineReleve;

import org.cyberix.model.releve.Mesure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoBuilderBT {

    private static final Logger log = LoggerFactory.getLogger(ConsoBuilderBT.class);

    private ConsoBuilderBT() {
        throw new IllegalStateException("Classe utilitaire statique, ne pas instancier");
    }

    public static int calculConso(Mesure previousMesure, Mesure currentMesure, int coeffLecture, int nombreRoues) {
        // Wrap-around: the dial holds 10^nombreRoues values. With 4 wheels, previous 9990 and
        // current 15, it gives 10000 - 9990 + 15 = 25, then multiplies by coeffLecture.
        if (isTourDeCadran(currentMesure.getReleve().getCodeReleve()) ||
                (currentMesure.getReleve().getOrigineReleve().equals(OrigineReleve.FACTURE)
                        && previousMesure.getMesureEffective() > currentMesure.getMesureEffective())) {
            // Calcul de consommation avec tour de cadran (ou relevé de facture dont l'index a diminué)
            return (int) (Math.pow(10, nombreRoues) - previousMesure.getMesureEffective()
                    + currentMesure.getMesureEffective())
                    * coeffLecture;
        } else {
            // Calcul standard de consommation
            int consoStandard = currentMesure.getMesureEffective() - previousMesure.getMesureEffective();
            return consoStandard * coeffLecture;
        }
    }

    private static boolean isTourDeCadran(String codeReleve) {
        return codeReleve != null && codeReleve.equals("Z");
    }
}
