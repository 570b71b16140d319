/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** A customer / customer account / billing account / user account hierarchy to create at once. */
@Getter
@Setter
public class AccountHierarchyDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String customerCode;
    private String customerCategoryCode;
    private String sellerCode;
    private String currencyCode;
    private String countryCode;
    private String titleCode;
    private String lastName;
    private String billingCycleCode;
    private String languageCode;
    private String email;
    private String vatNo;
    private Boolean usePrefix;
}
