package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An invoice as a Biztalk order: its number, type, dates (yyyy-MM-dd'T'HH:mm:ss.SSSZ), currency, partners and items.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Order {

    private String orderNumber;
    private String orderType;
    private String creationDate;
    private String orderDate;
    private String currency;
    private String contractStartDate;
    private String contractEndDate;
    private String billingPeriodStartDate;
    private String billingPeriodEndDate;
    private List<Partners> partners;
    private OrderItems orderItems;
}
