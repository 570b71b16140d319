/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.response;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Filters of a listing, by field name. */
@Getter
@Setter
public class PagingAndFiltering {

    private Map<String, Object> filters;
}
