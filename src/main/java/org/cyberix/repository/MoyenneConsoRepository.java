package org.cyberix.repository;

import java.math.BigDecimal;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import org.cyberix.model.conso.MoyenneConso;

@Stateless
public class MoyenneConsoRepository extends EpiExtendedRepository<MoyenneConso> {

    /**
     * Récupère la moyenne de consommation depuis la table
     * en recherchant par puissance souscrite et offre.
     *
     * @param puissanceSouscrite la puissance souscrite.
     * @param offerId            l'identifiant de l'offre.
     *
     * @return {@link MoyenneConso} la moyenne de consommation correspondante ou null si non trouvée.
     */
    public MoyenneConso findByPuissanceSouscriteAndOfferId(BigDecimal puissanceSouscrite, Long offerId) {
        // The named query is resolved by name on MoyenneConso. Only absence becomes null; several
        // rows for the same power and offer make getSingleResult throw, uncaught here.
        try {
            return getEntityManager()
                    .createNamedQuery("MoyenneConso.findByPuissanceSouscriteAndOfferId", MoyenneConso.class)
                    .setParameter("puissanceSouscrite", puissanceSouscrite)
                    .setParameter("offerId", offerId)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
}
