/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import org.cyberix.api.dto.BaseEntityDto;

/** A postal address. */
public class AddressDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;
}
