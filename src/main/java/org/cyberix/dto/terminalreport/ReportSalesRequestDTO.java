package org.cyberix.dto.terminalreport;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One sales document (the subscription code) of a report with its terminals.
 */
@Data
@Accessors(chain = true)
public class ReportSalesRequestDTO {

    private String salesDoc;
    private List<ReportTerminalRequestDTO> terminals;
}
