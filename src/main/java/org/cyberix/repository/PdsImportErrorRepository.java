/*
 * Bulk-deletes PDS import rejects whose idPds is in a given collection.
 */
package org.cyberix.repository;

import java.util.Collection;

import javax.ejb.Stateless;

import org.cyberix.model.pds.PdsImportError;

@Stateless
public class PdsImportErrorRepository extends EpiExtendedRepository<PdsImportError> {

    public PdsImportErrorRepository() {
        super();
    }

    /**
     * Supprime les rejets d'import liés aux idPds fournis.
     */
    public int removeByIdPds(Collection<String> idPdsList) {
        // A null or empty collection deletes nothing and returns 0.
        if (idPdsList == null || idPdsList.isEmpty()) {
            return 0;
        }
        // Returns the count of deleted rows. Managed entities already loaded are not updated.
        return getEntityManager().createQuery(
                        "delete from PdsImportError e where e.idPds in :ids")
                .setParameter("ids", idPdsList)
                .executeUpdate();
    }
}
