/*
 * Bulk-deletes message import rejects whose idMessage is in a given collection.
 */
package org.cyberix.repository;

import java.util.Collection;

import javax.ejb.Stateless;

import org.cyberix.model.messagefacture.MessageFactureImportError;

@Stateless
public class MessageFactureImportErrorRepository extends EpiExtendedRepository<MessageFactureImportError> {

    public MessageFactureImportErrorRepository() {
        super();
    }

    /**
     * Supprime les rejets d'import liés aux idMessage fournis.
     */
    public int removeByIdMessages(Collection<String> idMessages) {
        // A null or empty collection deletes nothing and returns 0 without querying.
        if (idMessages == null || idMessages.isEmpty()) {
            return 0;
        }
        // Returns the number of rows deleted. A bulk JPQL delete does not update entities already
        // loaded in the persistence context.
        return getEntityManager().createQuery(
                        "delete from MessageFactureImportError e where e.idMessage in :ids")
                .setParameter("ids", idMessages)
                .executeUpdate();
    }
}
