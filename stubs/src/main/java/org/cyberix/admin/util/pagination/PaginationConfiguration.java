/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.util.pagination;

import java.util.Map;

/**
 * Filters of a list: field path (dotted) to value; a key "fromRangeInclusive path" or "toRangeInclusive path"
 * bounds the field from below or above.
 */
public class PaginationConfiguration {

    private final Map<String, Object> filters;

    public PaginationConfiguration(Map<String, Object> filters) {
        this.filters = filters;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }
}
