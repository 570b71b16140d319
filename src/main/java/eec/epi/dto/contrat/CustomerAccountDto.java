package eec.epi.dto.contrat;

import lombok.Data;

import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.dto.account.AddressDto;
import org.cyberix.api.dto.account.NameDto;

/**
 * Compte client du contrat, repris dans le compte client créé à l'import.
 */
@Data
public class CustomerAccountDto {
    private String code;
    private String description;
    private NameDto name;
    private AddressDto address;
    private CustomFieldsDto customFields;
}
