package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Answer carrying the result code of the check ("0": too many couples, "1": invalid couples). */
@Getter
@AllArgsConstructor
public class ChequeEnergieActionStatusChequeResult {

    private final String result;
}
