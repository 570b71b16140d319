/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.ReferenceDateEnum;

/** Billing cycle to create through the API. */
@Getter
@Setter
public class BillingCycleDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private String calendar;
    private BillingEntityTypeEnum type;
    private ReferenceDateEnum referenceDate;
    private Boolean computeDatesAtValidation;
    private String dueDateDelayEL;
}
