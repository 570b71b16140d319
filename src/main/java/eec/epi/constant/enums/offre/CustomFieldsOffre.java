/*
 * Maps the offer custom field to the string code that getCode returns; DOMAINE_TENSION carries
 * cf_domaine_tension.
 */
package eec.epi.constant.enums.offre;

public enum CustomFieldsOffre {

    DOMAINE_TENSION("cf_domaine_tension");

    private final String code;

    public String getCode() {
        return code;
    }

    CustomFieldsOffre(String code) {
        this.code = code;
    }
}
