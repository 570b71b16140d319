/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.filter;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.IEntity;
import org.cyberix.model.filter.Filter;
import org.cyberix.service.base.PersistenceService;

/** Filters by code, and the entities a filter selects. */
@Stateless
public class FilterService extends PersistenceService<Filter> {

    /** The entities the filter's query selects. */
    @SuppressWarnings("unchecked")
    public List<? extends IEntity> filteredListAsObjects(Filter filter) {
        return getEntityManager().createQuery(filter.getQuery()).getResultList();
    }
}
