/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The services to activate. */
@Getter
@Setter
public class ServicesToActivateDto {

    private List<ServiceToActivateDto> service = new ArrayList<>();
}
