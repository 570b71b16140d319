package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A couple to check: champ1 is the contract (subscription) code, champ2 the customer code. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CoupleDTO {

    private String champ1;

    private String champ2;
}
