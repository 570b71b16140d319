/*
 * Maps the HTA one-shot charges, markup and markdown, to their charge codes, which getCode
 * returns.
 */
package eec.epi.constant.enums.script;

public enum OneShotChargeCode {

    MAJORATION("CH_UN_HTA_MAJO_COUT_EA"),
    MINORATION("CH_UN_HTA_MINO_COUT_EA");
    private final String code;

    OneShotChargeCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
