package org.cyberix.repository;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.model.factu.FactuLineError;

@Stateless
public class FactuLineErrorRepository extends EpiExtendedRepository<FactuLineError> {

    /** Enregistre l'erreur hors de la transaction de l'export, qui sera annulée. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createInNewTransaction(FactuLineError error) {
        create(error);
    }
}
