/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** Request to terminate a subscription at a date. */
@Getter
@Setter
public class TerminateSubscriptionRequestDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String subscriptionCode;
    private Date terminationDate;
    /** Code of the termination reason. */
    private String terminationReason;
}
