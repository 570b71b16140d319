/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.response;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** A title (or legal entity type), by code. */
@Getter
@Setter
public class TitleDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
}
