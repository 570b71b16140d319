/*
 * Holds three consumption figures as BigDecimal values and provides a static helper that turns an
 * old and a new value into a percentage change; the constructor, getters and setters only store
 * and return the values, without any checks or rounding.
 */
package eec.epi.scripts.factu.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InfoConsoDto {
    BigDecimal consomationMoyenneJournaliere;
    BigDecimal consomationMoyenneJournaliereGlobale;
    BigDecimal evolutionConsomationDepuisAnneeDerniere;

    /**
     * Returns the change from ancien to nouveau as a percentage: the ratio is rounded to 2
     * decimals with HALF_UP before multiplying, so the result moves in whole percent steps, e.g.
     * ancien 200, nouveau 250 gives 50/200 = 0.25, times 100 = 25.00. A zero ancien cannot be
     * divided by, so it returns 0 when both values are zero and 100 otherwise.
     */
    public static BigDecimal calculateEvolution(BigDecimal ancien, BigDecimal nouveau) {
        if (ancien.compareTo(BigDecimal.ZERO) == 0) {
            return nouveau.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(100);
        }

        return nouveau.subtract(ancien)
            .divide(ancien, 2, RoundingMode.HALF_UP)
            .multiply(BigDecimal.valueOf(100));
    }

    public BigDecimal getConsomationMoyenneJournaliere() {
        return consomationMoyenneJournaliere;
    }

    public BigDecimal getConsomationMoyenneJournaliereGlobale() {
        return consomationMoyenneJournaliereGlobale;
    }

    public BigDecimal getEvolutionConsomationDepuisAnneeDerniere() {
        return evolutionConsomationDepuisAnneeDerniere;
    }

    public void setConsomationMoyenneJournaliere(BigDecimal consomationMoyenneJournaliere) {
        this.consomationMoyenneJournaliere = consomationMoyenneJournaliere;
    }

    public void setConsomationMoyenneJournaliereGlobale(BigDecimal consomationMoyenneJournaliereGlobale) {
        this.consomationMoyenneJournaliereGlobale = consomationMoyenneJournaliereGlobale;
    }

    public void setEvolutionConsomationDepuisAnneeDerniere(BigDecimal evolutionConsomationDepuisAnneeDerniere) {
        this.evolutionConsomationDepuisAnneeDerniere = evolutionConsomationDepuisAnneeDerniere;
    }

    public InfoConsoDto(BigDecimal consomationMoyenneJournaliere, BigDecimal consomationMoyenneJournaliereGlobale,
            BigDecimal evolutionConsomationDepuisAnneeDerniere) {
        this.consomationMoyenneJournaliere = consomationMoyenneJournaliere;
        this.consomationMoyenneJournaliereGlobale = consomationMoyenneJournaliereGlobale;
        this.evolutionConsomationDepuisAnneeDerniere = evolutionConsomationDepuisAnneeDerniere;
    }

}
