/*
 * Holds one page of an export: rows as column-name-to-value maps, plus the cursor, ceiling and
 * more flag set by the caller.
 */
package eec.epi.dto.factu;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class FactuExportPageDto {
    private final List<Map<String, Object>> rows;
    private final long cursor;
    private final long ceiling;
    /**
     * Lombok names this boolean getter isMore().
     */
    private final boolean more;

    public FactuExportPageDto(List<Map<String, Object>> rows, long cursor, long ceiling, boolean more) {
        this.rows = rows;
        this.cursor = cursor;
        this.ceiling = ceiling;
        this.more = more;
    }
}
