package org.cyberix.dto.terminalDecommissioning;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.cyberix.api.dto.ActionStatusEnum;

/**
 * One message about a terminal with its status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageResponseDTO {

    private String message;
    private ActionStatusEnum status;
}
