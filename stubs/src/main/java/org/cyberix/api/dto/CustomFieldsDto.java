/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The custom field values of an entity. */
@Getter
@Setter
public class CustomFieldsDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private List<CustomFieldDto> customField = new ArrayList<>();

    /** The first value with this custom field code, or null. */
    public CustomFieldDto getCF(String code) {
        if (customField == null) {
            return null;
        }
        return customField.stream().filter(cf -> code.equals(cf.getCode())).findFirst().orElse(null);
    }
}
