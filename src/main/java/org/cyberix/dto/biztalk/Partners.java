package org.cyberix.dto.biztalk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wrapper of one partner of an order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Partners {

    private Partner partner;
}
