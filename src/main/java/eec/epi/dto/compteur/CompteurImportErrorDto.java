/*
 * Read-only carrier of one import error for a numCompteur: its id, the error text and an Instant.
 */
package eec.epi.dto.compteur;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CompteurImportErrorDto {
    private Long id;
    private String numCompteur;
    private String error;
    private Instant date;
}
