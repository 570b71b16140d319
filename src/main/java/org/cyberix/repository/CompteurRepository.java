/*
 * Finds Compteur entities by numCompteur: one at a time through the base attribute search, or in
 * bulk with IN queries, including a variant that trims the stored number before comparing.
 */
package org.cyberix.repository;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;

import org.cyberix.model.compteur.Compteur;

@Stateless
public class CompteurRepository extends EpiExtendedRepository<Compteur> {

    public Optional<Compteur> findByNumCompteur(String numCompteur) {
        // Takes only the first row and sets no order, so duplicate numbers yield one arbitrary
        // match.
        return findByCustomAttribute("numCompteur", numCompteur);
    }

    public List<Compteur> findAllByNumCompteurs(List<String> numCompteurs) {
        // Returns early so that no query runs with an empty IN list; null is handled the same way.
        if (numCompteurs == null || numCompteurs.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntityManager().createQuery("select c from Compteur c where c.numCompteur in :nums", Compteur.class)
                .setParameter("nums", numCompteurs)
                .getResultList();
    }

    /**
     * Comparaison sur le numéro sans espaces de début et de fin ; les numéros donnés doivent déjà l'être.
     */
    public List<Compteur> findAllByNumCompteursTrimmed(List<String> numCompteurs) {
        if (numCompteurs == null || numCompteurs.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the stored side is trimmed, so a parameter such as " 123" matches nothing.
        return getEntityManager().createQuery("select c from Compteur c where trim(c.numCompteur) in :nums", Compteur.class)
                .setParameter("nums", numCompteurs)
                .getResultList();
    }
}
