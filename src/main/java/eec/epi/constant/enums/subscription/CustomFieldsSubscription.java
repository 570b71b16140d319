/*
 * Maps the subscription custom fields to their string codes. Most codes are "cf_" followed by the
 * lowercase constant name.
 */
package eec.epi.constant.enums.subscription;

public enum CustomFieldsSubscription {

    PUISSANCE_RESERVEE("cf_puissance_reservee"),
    MODIFICATION_PUISSANCE("cf_modification_puissance"),
    CODE_RFE("cf_code_rfe"),
    INTENSITE_LIMITEUR("cf_intensite_limiteur"),
    CODE_EXPLOITATION("cf_code_exploitation"),
    PUISSANCE_SOUSCRITE("cf_puissance_souscrite"),
    CODE_TARIF_SPECIAL("cf_code_tarif_special"),
    /**
     * The constant name and its code differ here: the code is cf_code_ristourne, without "tarif".
     */
    CODE_TARIF_RISTOURNE("cf_code_ristourne"),
    JOUR_FACTURATION("cf_jour_facturation"),
    PUISSANCE_SOLAIRE("cf_puissance_solaire");

    private final String code;

    public String getCode() {
        return code;
    }

    CustomFieldsSubscription(String code) {
        this.code = code;
    }
}
