package org.cyberix.api.dto.chequeEnergie;

/** Outcome of an energy-cheque call that could not be answered. */
public enum ChequeEnergieStatusEnum {
    FAILED
}
