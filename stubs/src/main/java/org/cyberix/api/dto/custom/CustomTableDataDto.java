/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.custom;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Rows of a custom table. */
@Getter
@Setter
public class CustomTableDataDto {

    private String customTableCode;
    private List<CustomTableRecordDto> values;
}
