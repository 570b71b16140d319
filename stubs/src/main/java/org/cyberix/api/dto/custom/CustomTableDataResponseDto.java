/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

/** Answer of a custom table listing. */
@Getter
@Setter
public class CustomTableDataResponseDto {

    private CustomTableDataDto customTableData;
}
