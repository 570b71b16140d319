/*
 * Holds the list of invoiced lines of one order, with Lombok-generated accessors.
 */
package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The items of an order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderItems {

    private List<OrderItem> orderItem;
}
