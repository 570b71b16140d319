package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wrapper of one price condition of an item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Conditions {

    private Condition condition;
}
