package org.cyberix.dto.terminalDecommissioning;

import java.util.List;

import lombok.Data;

import org.cyberix.api.dto.ActionStatusEnum;

/**
 * Outcome for one terminal: its status and the messages of the checks.
 */
@Data
public class TerminalDecommissioningResponseDTO {

    private String serialNumber;
    private String subscriptionCode;
    private ActionStatusEnum status;
    private List<MessageResponseDTO> messageList;
}
