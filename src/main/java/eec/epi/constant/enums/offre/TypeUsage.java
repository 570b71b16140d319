/*
 * Lists the usage types, each paired with a French display label that getDescription returns; for
 * example, PARTICULIER shows as "Domestique".
 */
package eec.epi.constant.enums.offre;

public enum TypeUsage {
    BVE("Borne VE"),
    IRRIGATION("Irrigation"),
    PARTICULIER("Domestique"),
    PROFESSIONNEL("Professionnel"),
    ADMINISTRATION("Administration"),
    SOLAIRE("Solaire (panneaux)");

    private final String description;

    public String getDescription() {
        return description;
    }

    TypeUsage(String description){
        this.description = description;
    }
}
