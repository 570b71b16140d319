package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One invoiced line: item number, material, quantity, price conditions and texts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderItem {

    private String itemNumber;
    private String material;
    private String quantity;
    private List<Conditions> conditions;
    private List<Texts> texts;
}
