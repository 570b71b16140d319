/*
 * Carries the result of a bulk creation: key pairs of the readings created and of those that
 * failed.
 */
package eec.epi.dto.releve;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
public class CreateAllRelevesDto {

    @Getter @Setter
    private List<ReleveKeysDto> createdReleves;

    @Getter @Setter
    private List<ReleveKeysDto> failedReleves;


}
