package org.cyberix.dto.automation;

import lombok.Data;

/**
 * A price condition of a service: the attribute it sets (e.g. ZA01), its price and currency.
 */
@Data
public class PriceCondDTO {

    private String name;
    private Object price;
    private String currencyServices;
}
