package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Answer of a rejected or failed call: its status and the reason. */
@Getter
@AllArgsConstructor
public class ChequeEnergieActionStatus {

    private final ChequeEnergieStatusEnum status;

    private final String message;
}
