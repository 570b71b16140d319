/*
 * Holds one page of export rows, where each row maps column names to values, along with a cursor,
 * a ceiling and a boolean flag. Every field is final and is set only by the constructor.
 */
package eec.epi.dto.compta;

import java.util.List;
import java.util.Map;

public class ComptaExportPageDto {
    private final List<Map<String, Object>> rows;
    private final long cursor;
    private final long ceiling;
    private final boolean more;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public long getCursor() {
        return cursor;
    }

    public long getCeiling() {
        return ceiling;
    }

    public boolean isMore() {
        return more;
    }

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through getRows.
     */
    public ComptaExportPageDto(List<Map<String, Object>> rows, long cursor, long ceiling, boolean more) {
        this.rows = rows;
        this.cursor = cursor;
        this.ceiling = ceiling;
        this.more = more;
    }
}
