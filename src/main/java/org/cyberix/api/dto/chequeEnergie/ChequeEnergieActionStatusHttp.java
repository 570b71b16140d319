package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Answer when every couple is valid: the HTTP code of the success. */
@Getter
@AllArgsConstructor
public class ChequeEnergieActionStatusHttp {

    private final Integer httpCode;
}
