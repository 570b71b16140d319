/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.custom;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** One row of a custom table: its id, table name and column values. */
@Getter
@Setter
public class CustomTableRecordDto {

    private Long id;
    private String tableName;
    private Map<String, Object> values;
}
