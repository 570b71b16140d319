/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.payment;

import org.cyberix.api.dto.BaseEntityDto;

/** A payment method of an account. */
public class PaymentMethodDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;
}
