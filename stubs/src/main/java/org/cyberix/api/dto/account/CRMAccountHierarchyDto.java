/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;
import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.dto.response.TitleDto;

/** One account of a given CRM level (crmAccountType) under its parent (crmParentCode). */
@Getter
@Setter
public class CRMAccountHierarchyDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String crmAccountType;
    private String crmParentCode;
    private String code;
    private String description;
    private NameDto name;
    private String jobTitle;
    private AddressDto address;
    private ContactInformationDto contactInformation;
    private String email;
    private String language;
    private String customerCategory;
    private String currency;
    private String country;
    private String billingCycle;
    private Boolean electronicBilling;
    private Boolean company;
    private Set<RegistrationNumberDto> registrationNumbers;
    private TitleDto legalEntityType;
    private List<PaymentMethodDto> paymentMethods;
    private CustomFieldsDto customFields;
    private String emailTemplate;
}
