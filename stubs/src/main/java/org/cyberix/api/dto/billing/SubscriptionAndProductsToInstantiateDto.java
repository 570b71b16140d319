/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;

/** A subscription with the products to instantiate on it. */
@Getter
@Setter
public class SubscriptionAndProductsToInstantiateDto extends SubscriptionDto {

    private static final long serialVersionUID = 1L;

    private List<ProductToInstantiateDto> productToInstantiateDto;
}
