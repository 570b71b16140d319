package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The order of an invoice as sent to Biztalk.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BiztalkDTO {

    private Order order;
}
