package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A party of an order by its role (e.g. Sold-To) and number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Partner {

    private String role;
    private String partnerNumber;
}
