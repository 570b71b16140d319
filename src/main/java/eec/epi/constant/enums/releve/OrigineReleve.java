/*
 * Names the sources a meter reading can come from, such as billing, telephone, manual entry or
 * estimation.
 */
package eec.epi.constant.enums.releve;

public enum OrigineReleve {
    MAREL,
    SATURNE,
    SMARTSIDE,
    ENERLAKE,
    ADVANCE,
    AUTORLV,
    FACTURE,
    DI,
    AEL,
    TELEPHONE,
    MANUEL,
    ESTIM,
}
