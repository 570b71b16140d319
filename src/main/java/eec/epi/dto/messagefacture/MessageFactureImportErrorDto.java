/*
 * Read-only carrier of one import error for an idMessage: its id, the error text and an Instant.
 */
package eec.epi.dto.messagefacture;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MessageFactureImportErrorDto {
    private Long id;
    private String idMessage;
    private String error;
    private Instant date;
}
