/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.apiv2.models;

import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.core.Link;

/** One page of a listing: the total count, the page's limit and offset, its items and navigation links. */
public interface PaginatedResource<T> {

    Long getTotal();

    Long getLimit();

    Long getOffset();

    List<T> getData();

    @Nullable
    List<Link> getLinks();
}
