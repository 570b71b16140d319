/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;
import org.cyberix.api.dto.CustomFieldsDto;

/** A customer account under its customer. */
@Getter
@Setter
public class CustomerAccountDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    /** Code of the parent customer. */
    private String customer;
    private NameDto name;
    private AddressDto address;
    private String currency;
    private String language;
    private CustomFieldsDto customFields;
}
