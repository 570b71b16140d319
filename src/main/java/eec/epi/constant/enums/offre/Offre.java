/*
 * Lists the offers, each with its energy type (BT or HTA) and a French label. The instance
 * accessors read the stored type, and the static helper infers the type from a plain offer string.
 */
package eec.epi.constant.enums.offre;

import eec.epi.constant.enums.releve.TypeEnergie;

public enum Offre {
    OFFRE_BT_UD(TypeEnergie.BT, "Usage domestique"),
    OFFRE_BT_UP(TypeEnergie.BT, "Usage professionnel"),
    OFFRE_BT_BVE(TypeEnergie.BT, "Borne de recharge"),
    OFFRE_BT_IRRIGATION(TypeEnergie.BT, "Irrigation"),
    OFFRE_HTA_CU(TypeEnergie.HTA, "HTA courte utilisation"),
    OFFRE_HTA_LU(TypeEnergie.HTA, "HTA longue utilisation"),
    OFFRE_BT_EP(TypeEnergie.BT, "Eclairage public"),
    OFFRE_BT_SOLAIRE(TypeEnergie.BT, "Solaire");

    private final TypeEnergie typeEnergie;
    private final String description;

    /**
     * Infers the type from the name alone. Any string containing "_BT_" gives BT, so "OFFRE_BT_UD"
     * gives BT. Every other string gives HTA, including unknown names such as "FOO". A null
     * argument throws NullPointerException.
     */
    public static TypeEnergie getTypeEnergie(String offre){
        return offre.contains("_BT_") ? TypeEnergie.BT : TypeEnergie.HTA;
    }

    public boolean isBT() {
        return typeEnergie == TypeEnergie.BT;
    }

    public boolean isHTA() {
        return typeEnergie == TypeEnergie.HTA;
    }

    public TypeEnergie getTypeEnergie() {
        return typeEnergie;
    }

    public String getDescription() {
        return description;
    }

    Offre(TypeEnergie typeEnergie, String description){
        this.typeEnergie = typeEnergie;
        this.description = description;
    }
}
