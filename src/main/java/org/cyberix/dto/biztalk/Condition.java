package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A price condition of an item by its type (e.g. PR00) and amount.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Condition {

    private String conditionType;
    private String amount;
}
