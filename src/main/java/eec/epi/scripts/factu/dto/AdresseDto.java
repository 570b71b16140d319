package eec.epi.scripts.factu.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Address view filled by ModelMapper from the address of a seller or billing account; the country
 * is set by hand.
 */
@NoArgsConstructor @Getter @Setter
public class AdresseDto {
    private String address1;
    private String address2;
    private String address3;
    private String zipCode;
    private String city;
    private String countryCode;
    private String countryDescription;
}
