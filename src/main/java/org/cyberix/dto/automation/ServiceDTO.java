package org.cyberix.dto.automation;

import java.util.List;

import lombok.Data;

/**
 * A product of a subscription with its quantity, its order attributes and its price conditions.
 */
@Data
public class ServiceDTO {

    private String product;
    private Integer quantity;
    private String hwCode;
    private String commandPost;
    private String refuseStatus;
    private Boolean isSelfdeclaration;
    private Double salesPriceHW;
    private String currencySalesPriceHW;
    private List<PriceCondDTO> priceCond;
}
