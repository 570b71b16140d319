/*
 * Carries only the idMesure of the mesure to delete.
 */
package eec.epi.dto.mesure;

import lombok.Data;

@Data
public class DeleteMesureRequestDto {
    private Long idMesure;
}
