package org.cyberix.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.releve.ReleveImportError;

@Stateless
public class ReleveImportErrorRepository extends EpiExtendedRepository<ReleveImportError> {

    /**
     * Recherche une liste de releves en erreur par idOrigines
     *
     * @param idOrigines Liste des idOrigines à rechercher
     * @return List<ReleveImportError> Liste des releves en erreur correspondants aux idOrigines
     */
    public List<ReleveImportError> findByIdOrigines(Collection<String> idOrigines) {
        // Returns without querying, so no query is ever sent with an empty IN list.
        if (idOrigines == null || idOrigines.isEmpty()) {
            return Collections.emptyList();
        }
        
        return getEntityManager()
                .createQuery("select e from ReleveImportError e where e.idOrigine in :idOrigines", ReleveImportError.class)
                .setParameter("idOrigines", idOrigines)
                .getResultList();
    }

    /**
     * Supprime une liste de releves en erreur par id
     *
     * @param ids Liste des ids à supprimer
     * @return Nombre d'erreurs supprimées
     */
    public int deleteByIds(Collection<Long> ids) {
        // Same guard as findByIdOrigines: nothing is sent and zero deletions are reported.
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        
        // A JPQL bulk delete skips the persistence context and cascades. Instances already loaded
        // stay in memory after their rows are gone.
        return getEntityManager()
                .createQuery("delete from ReleveImportError e where e.id in :ids")
                .setParameter("ids", ids)
                .executeUpdate();
    }
}
