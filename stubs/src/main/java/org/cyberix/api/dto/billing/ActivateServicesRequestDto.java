/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** Request to activate instantiated services of a subscription. */
@Getter
@Setter
public class ActivateServicesRequestDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    /** Code of the subscription. */
    private String subscription;
    private ServicesToActivateDto servicesToActivateDto;
}
