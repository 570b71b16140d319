package eec.epi.scripts.valo.redevance.matrix;

/**
 * A null classe matches any meter; otherwise it must equal the meter's class.
 */
public class RedevanceCompteurHTAMatrixLine extends RedevanceCompteurMatrixLineAbstract {
    String classe;

    public RedevanceCompteurHTAMatrixLine(String classe) {
        this.classe = classe;
    }

    public String getClasse() {
        return classe;
    }
}
