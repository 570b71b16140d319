/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

/** One custom field value, by custom field code. */
@Getter
@Setter
public class CustomFieldDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    private String stringValue;
    private Double doubleValue;
    private Long longValue;

}
