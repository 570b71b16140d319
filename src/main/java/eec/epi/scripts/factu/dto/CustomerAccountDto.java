package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Customer account of the billing account, filled by ModelMapper; its custom fields are set by hand.
 */
@NoArgsConstructor @Getter @Setter
public class CustomerAccountDto {
    @XStreamAsAttribute
    private String code;
    @XStreamAsAttribute
    private String description;
    private List<CustomFieldDto> customFields;
}
