/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** One instantiated service to activate. */
@Getter
@Setter
public class ServiceToActivateDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    /** Id of the service instance. */
    private Long id;
    private String code;
    private String description;
    private BigDecimal quantity;
    private Date subscriptionDate;
    private Date subscribedTillDate;
    private Date rateUntilDate;
    private BigDecimal amountPS;
}
