/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.cpq;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** A value of a product attribute, in the kind the attribute takes. */
@Getter
@Setter
public class OrderAttributeDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String orderAttributeCode;
    private String attributeCode;
    private String stringValue;
    private Double doubleValue;
    private Date dateValue;
    private Boolean booleanValue;
}
