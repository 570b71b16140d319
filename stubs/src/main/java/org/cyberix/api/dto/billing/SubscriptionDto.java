/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.billing;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;
import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.dto.account.AccessesDto;

/** A subscription of a user account to an offer. */
@Getter
@Setter
public class SubscriptionDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    /** Code of the user account. */
    private String userAccount;
    /** Code of the offer template. */
    private String offerTemplate;
    private Date subscriptionDate;
    private Date validityDate;
    /** Code of the billing cycle. */
    private String billingCycle;
    private String ratingGroup;
    private String emailTemplate;
    private AccessesDto accesses;
    private CustomFieldsDto customFields;
}
