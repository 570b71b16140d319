package org.cyberix.repository;

import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.cyberix.model.releve.Mesure;

@Stateless
public class MesureRepository extends EpiExtendedRepository<Mesure> {

    public MesureRepository() {
        super();
    }

    /**
     * Any query failure is logged and rethrown as a PersistenceException, so callers can tell an
     * error from a relevé with no measures.
     */
    public List<Mesure> findAllByReleveId(Long releveId) {
        try {
            CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
            CriteriaQuery<Mesure> cq = cb.createQuery(Mesure.class);
            Root<Mesure> root = cq.from(Mesure.class);

            // Utilise la relation ManyToOne vers l'entité Releve via l'ID
            cq.select(root)
                    .where(cb.equal(root.get("releve").get("id"), releveId));

            return getEntityManager().createQuery(cq).getResultList();
        } catch (NoResultException e) {
            log.warn("WARNING >>> Aucun résultat pour findMesuresByReleveId, releveId : " + releveId);
            return Collections.emptyList();
        } catch (Exception e) {
            log.error("ERROR >>> Erreur lors de findMesuresByReleveId : " + e.getMessage());
            throw new PersistenceException("Erreur lors de findMesuresByReleveId, releveId : " + releveId, e);
        }
    }
}
