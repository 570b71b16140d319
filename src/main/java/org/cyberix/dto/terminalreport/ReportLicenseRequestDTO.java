/*
 * Holds one license and its quantity, both as strings.
 */
package org.cyberix.dto.terminalreport;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportLicenseRequestDTO {
    private String license;
    private String quantity;
}
