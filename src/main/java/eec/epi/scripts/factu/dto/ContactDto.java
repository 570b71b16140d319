package eec.epi.scripts.factu.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contact view filled by ModelMapper from the contact information of a seller or billing account.
 */
@NoArgsConstructor @Getter @Setter
public class ContactDto {
    private String email;
    private String phone;
    private String mobile;
}
