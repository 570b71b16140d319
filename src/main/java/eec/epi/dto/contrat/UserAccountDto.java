/*
 * Holds the data for one customer account as a mutable Lombok bean with generated getters,
 * setters, equals, hashCode and toString. The Bean Validation constraints take effect only when a
 * validator is run on an instance.
 */
package eec.epi.dto.contrat;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.dto.account.AddressDto;
import org.cyberix.api.dto.account.ContactInformationDto;
import org.cyberix.api.dto.account.NameDto;
import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.dto.response.TitleDto;

@Data
public class UserAccountDto {
    /**
     * The code must be non-null and hold at least one character. Language and customer category
     * follow the same rule.
     */
    @NotNull
    @NotEmpty
    private String code;
    private String description;

    @NotNull
    private NameDto name;
    private String jobTitle;
    @NotNull
    private AddressDto address;
    @NotNull
    private ContactInformationDto contactInformation;

    @NotNull
    @NotEmpty
    private String language;
    @NotNull
    @NotEmpty
    private String customerCategory;
    @NotNull
    private boolean electronicBilling;
    private String companyNumber;
    private String isoIcdCode;
    private boolean company;
    @NotNull
    private TitleDto legalEntityType;
    @NotNull
    private List<PaymentMethodDto> methodOfPayment;
    private CustomFieldsDto customFields;
}
