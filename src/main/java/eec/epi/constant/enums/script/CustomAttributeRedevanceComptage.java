/*
 * Maps the metering attributes to their display codes. The codes differ in spacing and case, so
 * CLASSE_COMPTEUR maps to lowercase "classe".
 */
package eec.epi.constant.enums.script;

public enum CustomAttributeRedevanceComptage {
    TRANSFO_INTENSITE("Transfo Intensite"),
    NB_FILS("Nombre Fils"),
    GAMME("Gamme"),
    CLASSE_COMPTEUR("classe");

    private final String code;

    CustomAttributeRedevanceComptage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
