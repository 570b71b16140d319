/*
 * Bulk-deletes ContratImportError rows by subscription code with one JPQL delete and returns the
 * number of rows removed.
 */
package org.cyberix.repository;

import java.util.Collection;

import javax.ejb.Stateless;

import org.cyberix.model.contrat.ContratImportError;

@Stateless
public class ContratImportErrorRepository extends EpiExtendedRepository<ContratImportError> {

    /** Supprime les rejets des souscriptions données ; 0 sans requête pour une liste vide. */
    public int deleteBySubscriptionCodes(Collection<String> subscriptionCodes) {
        if (subscriptionCodes == null || subscriptionCodes.isEmpty()) {
            return 0;
        }
        // A bulk delete bypasses the persistence context, so error entities already loaded in it
        // are not removed from it.
        return getEntityManager().createQuery("delete from ContratImportError e where e.subscriptionCode in :codes")
                .setParameter("codes", subscriptionCodes)
                .executeUpdate();
    }
}
