/*
 * Holds an access point id and its start date as text.
 */
package eec.epi.dto.contrat;

import lombok.Data;

@Data
public class AccessDto {
    private String idPds;
    private String startDate;
}
