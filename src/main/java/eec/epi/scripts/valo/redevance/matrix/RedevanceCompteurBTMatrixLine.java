/*
 * Typed matrix line for the BT meter fee; RatingScriptRedevanceCompteurBT compares its criteria
 * with the PDS and meter.
 */
package eec.epi.scripts.valo.redevance.matrix;

public class RedevanceCompteurBTMatrixLine extends RedevanceCompteurMatrixLineAbstract {
    /**
     * Must equal the PDS's current-transformer flag; unlike the other two criteria, it is never a
     * wildcard.
     */
    Boolean transfoIntensite;
    /**
     * A null value here or in gamme means any meter fits.
     */
    IntegerRange nbFils;
    GammeComparison gamme;

    public RedevanceCompteurBTMatrixLine(Boolean transfoIntensite, IntegerRange nbFils, GammeComparison gamme) {
        this.transfoIntensite = transfoIntensite;
        this.nbFils = nbFils;
        this.gamme = gamme;
    }

    public Boolean getTransfoIntensite() {
        return transfoIntensite;
    }

    public IntegerRange getNbFils() {
        return nbFils;
    }

    public GammeComparison getGamme() {
        return gamme;
    }
    public void setTransfoIntensite(Boolean transfoIntensite) {
        this.transfoIntensite = transfoIntensite;
    }

    public void setNbFils(IntegerRange nbFils) {
        this.nbFils = nbFils;
    }

    public void setGamme(GammeComparison gamme) {
        this.gamme = gamme;
    }
}
