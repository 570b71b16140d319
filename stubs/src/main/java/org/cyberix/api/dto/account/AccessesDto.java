/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The access points of a subscription. */
@Getter
@Setter
public class AccessesDto {

    private List<AccessDto> access = new ArrayList<>();
}
