/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.cyberix.admin.util.pagination.PaginationConfiguration;

import org.apache.commons.beanutils.PropertyUtils;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.IEntity;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Generic JPA work on one entity class, through the container's EntityManager. */
public abstract class PersistenceService<E extends IEntity> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @PersistenceContext
    protected EntityManager entityManager;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    private Class<E> entityClass;

    @SuppressWarnings("unchecked")
    public Class<E> getEntityClass() {
        if (entityClass == null) {
            Class<?> type = getClass();
            while (!(type.getGenericSuperclass() instanceof ParameterizedType
                && PersistenceService.class.equals(((ParameterizedType) type.getGenericSuperclass()).getRawType()))) {
                type = type.getSuperclass();
            }
            Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
            entityClass = (Class<E>) argument;
        }
        return entityClass;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public E findById(Long id) {
        return id == null ? null : entityManager.find(getEntityClass(), id);
    }

    public E findById(Long id, boolean refresh) {
        E entity = findById(id);
        if (entity != null && refresh) {
            entityManager.refresh(entity);
        }
        return entity;
    }

    /** The entity with the given fields (dotted paths such as "billingAccount.customerAccount") loaded. */
    public E findById(Long id, List<String> fetchFields) {
        return fetch(findById(id), fetchFields);
    }

    public E findByCode(String code, List<String> fetchFields) {
        return fetch(findByCode(code), fetchFields);
    }

    private E fetch(E entity, List<String> fetchFields) {
        if (entity != null && fetchFields != null) {
            for (String path : fetchFields) {
                Object value = entity;
                for (String property : path.split("\\.")) {
                    try {
                        value = value == null ? null : PropertyUtils.getProperty(value, property);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("No field " + path + " on " + getEntityClass().getSimpleName(), e);
                    }
                    Hibernate.initialize(value);
                }
            }
        }
        return entity;
    }

    public E findByCode(String code) {
        if (code == null) {
            return null;
        }
        try {
            return entityManager.createQuery("select e from " + getEntityClass().getSimpleName() + " e where e.code = :code", getEntityClass())
                .setParameter("code", code).setMaxResults(1).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public List<E> list() {
        return entityManager.createQuery("select e from " + getEntityClass().getSimpleName() + " e order by e.id", getEntityClass()).getResultList();
    }

    /** The entities matching every filter of the configuration (equal, in a collection, or within a range), by id. */
    public List<E> list(PaginationConfiguration config) {
        List<String> conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> filter : config.getFilters().entrySet()) {
            String[] key = filter.getKey().split(" ");
            String field = "e." + key[key.length - 1];
            String operator = key[0].equals("fromRangeInclusive") ? " >= " : key[0].equals("toRangeInclusive") ? " <= "
                : filter.getValue() instanceof java.util.Collection ? " in " : " = ";
            conditions.add(field + operator + "?" + (values.size() + 1));
            values.add(filter.getValue());
        }
        TypedQuery<E> query = entityManager.createQuery("select e from " + getEntityClass().getSimpleName() + " e"
            + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions)) + " order by e.id", getEntityClass());
        for (int i = 0; i < values.size(); i++) {
            query.setParameter(i + 1, values.get(i));
        }
        return query.getResultList();
    }

    public long count() {
        return entityManager.createQuery("select count(e) from " + getEntityClass().getSimpleName() + " e", Long.class).getSingleResult();
    }

    public void create(E entity) {
        entityManager.persist(entity);
    }

    public E update(E entity) {
        return entityManager.merge(entity);
    }

    public E updateNoCheck(E entity) {
        return update(entity);
    }

    public void remove(E entity) {
        entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
    }

    public void remove(Long id) {
        E entity = findById(id);
        if (entity != null) {
            entityManager.remove(entity);
        }
    }

    /** The managed copy of the entity, loaded again when it is detached. */
    @SuppressWarnings("unchecked")
    public <T extends IEntity> T refreshOrRetrieve(T entity) {
        if (entity == null || entity.getId() == null) {
            return entity;
        }
        if (entityManager.contains(entity)) {
            entityManager.refresh(entity);
            return entity;
        }
        return (T) entityManager.find(org.hibernate.Hibernate.getClass(entity), entity.getId());
    }

    @SuppressWarnings("unchecked")
    public <T extends IEntity> T retrieveIfNotManaged(T entity) {
        if (entity == null || entity.getId() == null || entityManager.contains(entity)) {
            return entity;
        }
        return (T) entityManager.find(org.hibernate.Hibernate.getClass(entity), entity.getId());
    }

    /** Flushes the pending changes of the current transaction. */
    public void commit() {
        entityManager.flush();
    }

    public void flush() {
        entityManager.flush();
    }
}
