/*
 * Pairs an origin id with its origin, with value-based equality from Lombok's @Data.
 */
package eec.epi.dto.releve;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReleveKeysDto {

    private String idOrigine;
    private String origineReleve;
}
