/*
 * Read-only carrier of one import error for an idPds: its id, the error text and an Instant.
 */
package eec.epi.dto.pds;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CtPdsImportErrorDto {
    private Long id;
    private String idPds;
    private String error;
    private Instant date;
}
