/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** A company registration number with its ISO ICD scheme code. */
@Getter
@Setter
public class RegistrationNumberDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String registrationNo;
    private String isoIcdCode;
}
