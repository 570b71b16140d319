/*
 * Names the two energy types, BT and HTA, which Offre uses to classify offers.
 */
package eec.epi.constant.enums.releve;

public enum TypeEnergie {
    BT,
    HTA;
}
