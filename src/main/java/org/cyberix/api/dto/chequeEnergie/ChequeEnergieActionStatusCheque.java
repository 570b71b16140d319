package org.cyberix.api.dto.chequeEnergie;

import java.util.Set;

import lombok.Getter;

/** Answer listing the couples that match no active subscription of the customer. */
@Getter
public class ChequeEnergieActionStatusCheque extends ChequeEnergieActionStatusChequeResult {

    private final Set<CoupleDTO> couples;

    public ChequeEnergieActionStatusCheque(String result, Set<CoupleDTO> couples) {
        super(result);
        this.couples = couples;
    }
}
