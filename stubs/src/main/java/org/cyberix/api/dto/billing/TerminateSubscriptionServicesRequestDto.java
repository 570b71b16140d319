/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** Request to terminate some service instances of a subscription at a date. */
@Getter
@Setter
public class TerminateSubscriptionServicesRequestDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String subscriptionCode;
    private String orderNumber;
    /** Ids of the service instances. */
    private List<Long> serviceIds;
    private Date terminationDate;
    /** Code of the termination reason. */
    private String terminationReason;
}
