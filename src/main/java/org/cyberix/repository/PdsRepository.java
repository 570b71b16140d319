package org.cyberix.repository;

import eec.epi.constant.enums.pds.StatusPds;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;

@Stateless
public class PdsRepository extends EpiExtendedRepository<Pds> {

    public PdsRepository() {
        super();
    }

    /**
     * Recherche un Pds actif par son identifiant idPds.
     * Si plusieurs Pds actifs correspondent, le dernier par id est retenu.
     *
     * @param idPds L'identifiant du Pds à rechercher.
     * @return Un Optional contenant le Pds si trouvé, sinon un Optional vide.
     */
    public Optional<Pds> findByPdsId(String idPds) {
        log.debug("DEBUG >>> Find Pds by idPds: {}", idPds);

        // findActivePdsByIds sorts by id ascending, so the last element has the highest id.
        // Inactive versions are never returned.
        List<Pds> activePds = findActivePdsByIds(Collections.singleton(idPds));

        return activePds.isEmpty() ? Optional.empty() : Optional.of(activePds.get(activePds.size() - 1));
    }

    /**
     * Recherche tous les relevés de toutes les versions de Pds (actifs et inactifs) pour un identifiant Pds donné.
     *
     * @param idPds L'identifiant du Pds à rechercher
     * @return Liste de tous les relevés pour cet idPds, toutes versions confondues
     */
    public List<Releve> findRelevesOfAllVersions(String idPds) {
        // The left join fetch keeps relevés without a compteur. Matching on r.pds.idPds covers
        // every Pds row with that idPds, whatever its status.
        return getEntityManager().createQuery(
                        "select r from Releve r left join fetch r.compteur where r.pds.idPds = :idPds",
                        Releve.class)
                .setParameter("idPds", idPds)
                .getResultList();
    }

    /**
     * Returns Pds of every status, in no set order.
     */
    public List<Pds> findPdsByIds(List<String> idPdsList) {
        CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Pds> query = criteriaBuilder.createQuery(entityClass);
        Root<Pds> root = query.from(entityClass);
        query.select(root)
                .where(root.get("idPds").in(idPdsList));
        return getEntityManager().createQuery(query).getResultList();
    }

    /**
     * Charge en un seul SELECT tous les Pds actifs dont idPds est dans la liste, triés par id.
     */
    public List<Pds> findActivePdsByIds(Collection<String> idPdsList) {
        // Null or empty input returns an empty list without querying. Status is compared with
        // StatusPds.ACTIF.getValue(), the stored value, not the enum constant.
        if (idPdsList == null || idPdsList.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntityManager().createQuery(
                        "select p from Pds p where p.idPds in :ids and p.statutPds = :statut order by p.id",
                        Pds.class)
                .setParameter("ids", idPdsList)
                .setParameter("statut", StatusPds.ACTIF.getValue())
                .getResultList();
    }

}
