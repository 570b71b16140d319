/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/** Builds a JPQL select on one entity from equality criteria and an ordering. */
public class QueryBuilder {

    private final String alias;
    private final StringBuilder query;
    private final List<Object> parameters = new ArrayList<>();
    private final List<String> orderings = new ArrayList<>();

    public QueryBuilder(Class<?> entityClass, String alias) {
        this.alias = alias;
        this.query = new StringBuilder("select " + alias + " from " + entityClass.getSimpleName() + " " + alias);
    }

    /** Adds "alias.field = value"; a null value adds "alias.field is null". */
    public QueryBuilder addCriterionEntity(String field, Object value) {
        query.append(query.indexOf(" where ") < 0 ? " where " : " and ").append(alias).append('.').append(field);
        if (value == null) {
            query.append(" is null");
        } else {
            parameters.add(value);
            query.append(" = :p").append(parameters.size());
        }
        return this;
    }

    public QueryBuilder addOrderCriterionAsIs(String field, boolean ascending) {
        orderings.add(alias + "." + field + (ascending ? " asc" : " desc"));
        return this;
    }

    public Query getQuery(EntityManager entityManager) {
        String jpql = orderings.isEmpty() ? query.toString() : query + " order by " + String.join(", ", orderings);
        Query result = entityManager.createQuery(jpql);
        for (int i = 0; i < parameters.size(); i++) {
            result.setParameter("p" + (i + 1), parameters.get(i));
        }
        return result;
    }
}
