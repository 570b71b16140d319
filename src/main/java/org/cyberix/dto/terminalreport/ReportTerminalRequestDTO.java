/*
 * Describes one reported terminal by pn and sn, with its connection times as strings and its
 * licenses.
 */
package org.cyberix.dto.terminalreport;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportTerminalRequestDTO {

    private String firstConnection;
    private String lastConnection;
    private String pn;
    private String sn;
    private List<ReportLicenseRequestDTO> licenses;

}
