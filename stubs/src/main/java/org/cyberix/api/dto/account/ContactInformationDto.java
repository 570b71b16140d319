/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** Contact information of an account. */
@Getter
@Setter
public class ContactInformationDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String email;
}
