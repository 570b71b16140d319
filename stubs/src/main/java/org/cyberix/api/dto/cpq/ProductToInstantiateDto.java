/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.cpq;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** A product to instantiate on a subscription, with its attribute values. */
@Getter
@Setter
public class ProductToInstantiateDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String productCode;
    private BigDecimal quantity;
    private Date deliveryDate;
    private List<OrderAttributeDto> attributeInstances;
}
