/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

/** One row of a custom table to create or update. */
@Getter
@Setter
public class UnitaryCustomTableDataDto {

    private String customTableCode;
    private CustomTableRecordDto value;
}
