/*
 * Lists the reading statuses, each with a French display value, and flags which of them count as
 * calculated references.
 */
package eec.epi.constant.enums.releve;

public enum StatutReleve {
    ERREUR("erreur"),
    VALIDE("validé"),
    PRECALCULE("précalculé"),
    CALCULE("calculé"),
    ESTIME("estimé"),
    NON_UTIL("non utilisé");

    private final String value;

    /**
     * Returns true only for PRECALCULE and CALCULE; every other status, ESTIME included, returns
     * false.
     */
    public boolean isCalculatedReference() {
        return this == PRECALCULE || this == CALCULE;
    }

    public String getValue() {
        return value;
    }

    StatutReleve(String value) {
        this.value = value;
    }
}
