package org.cyberix.api.dto.chequeEnergie;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of the energy-cheque check: the caller's reference and the couples (contract code,
 * customer code) to check.
 */
@Getter
@Setter
public class ChequeEnergieDto {

    private String reference;

    private List<CoupleDTO> couples;
}
