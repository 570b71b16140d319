/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

/** One instance of a custom entity template, with its custom field values. */
@Getter
@Setter
public class CustomEntityInstanceDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    private String cetCode;
    private CustomFieldsDto customFields;
}
