package eec.epi.constant.enums.pds;

/**
 * Statut d'une version de Pds : une seule version ACTIF par idPds, les versions closes sont INACTIF.
 * getValue() est la valeur stockée dans ct_pds.statut_pds.
 */
public enum StatusPds {
    ACTIF("ACTIF"),
    INACTIF("INACTIF");

    private final String value;

    StatusPds(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
