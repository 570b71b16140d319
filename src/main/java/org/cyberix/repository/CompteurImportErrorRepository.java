/*
 * Bulk-deletes import errors for a set of meter numbers and returns the number of rows removed.
 */
package org.cyberix.repository;

import java.util.Collection;

import javax.ejb.Stateless;

import org.cyberix.model.compteur.CompteurImportError;

@Stateless
public class CompteurImportErrorRepository extends EpiExtendedRepository<CompteurImportError> {

    public int removeByNumCompteurs(final Collection<String> numCompteurs) {
        // Null or empty input returns 0 without querying; the bulk delete does not update entities
        // already loaded in the persistence context.
        if (numCompteurs == null || numCompteurs.isEmpty()) {
            return 0;
        }

        return getEntityManager()
                .createQuery("delete from CompteurImportError e where e.numCompteur in :nums")
                .setParameter("nums", numCompteurs)
                .executeUpdate();
    }
}
