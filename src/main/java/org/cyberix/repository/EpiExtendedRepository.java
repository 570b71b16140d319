package org.cyberix.repository;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.cyberix.model.IEntity;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.util.ApplicationProvider;

/**
 * Base des repositories EPI : le service de persistance de la plateforme, plus la classe de l'entité
 * résolue depuis le type générique et des recherches simples par attribut.
 *
 * @param <T> entité gérée
 */
public abstract class EpiExtendedRepository<T extends IEntity> extends PersistenceService<T> {

    protected Class<T> entityClass = resolveEntityClass();

    @Inject
    @ApplicationProvider
    protected Provider appProvider;

    /**
     * Remonte la hiérarchie (proxies du conteneur compris) jusqu'à la première superclasse paramétrée par une classe
     * d'entité, par exemple EpiExtendedRepository&lt;Pds&gt;.
     */
    @SuppressWarnings("unchecked")
    private Class<T> resolveEntityClass() {
        Class<?> type = getClass();
        while (type != null) {
            Type parent = type.getGenericSuperclass();
            if (parent instanceof ParameterizedType && ((ParameterizedType) parent).getActualTypeArguments()[0] instanceof Class) {
                return (Class<T>) ((ParameterizedType) parent).getActualTypeArguments()[0];
            }
            type = type.getSuperclass();
        }
        throw new IllegalStateException("Entité introuvable pour " + getClass().getName());
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    public List<T> findAll() {
        CriteriaQuery<T> query = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
        query.select(query.from(entityClass));
        return getEntityManager().createQuery(query).getResultList();
    }

    /**
     * Suppression en masse par identifiants ; rien n'est envoyé pour une liste vide.
     */
    public void remove(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        getEntityManager().createQuery("delete from " + getEntityManager().getMetamodel().entity(entityClass).getName() + " e where e.id in :ids")
                .setParameter("ids", ids)
                .executeUpdate();
    }

    public void saveAll(List<T> entities) {
        for (T entity : entities) {
            create(entity);
        }
    }

    /**
     * Premier résultat dont l'attribut vaut la valeur donnée.
     */
    public Optional<T> findByCustomAttribute(String attribute, Object value) {
        return getEntityManager().createQuery(byAttribute(attribute, value)).setMaxResults(1).getResultList().stream().findFirst();
    }

    public List<T> findAllByCustomAttribute(String attribute, Object value) {
        return getEntityManager().createQuery(byAttribute(attribute, value)).getResultList();
    }

    private CriteriaQuery<T> byAttribute(String attribute, Object value) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(entityClass);
        Root<T> root = query.from(entityClass);
        return query.select(root).where(value == null ? cb.isNull(root.get(attribute)) : cb.equal(root.get(attribute), value));
    }
}
