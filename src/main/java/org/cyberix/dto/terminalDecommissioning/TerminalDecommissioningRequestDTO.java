package org.cyberix.dto.terminalDecommissioning;

import java.util.List;

import lombok.Data;

/**
 * Terminals to decommission for a billing account; isSimulation "true" only checks them.
 */
@Data
public class TerminalDecommissioningRequestDTO {

    private String billingAccountCode;
    private String isSimulation;
    private List<String> terminalSerialNumberList;
}
