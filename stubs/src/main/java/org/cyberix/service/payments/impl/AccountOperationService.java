/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.service.base.PersistenceService;

/** Account operations. */
@Stateless
public class AccountOperationService extends PersistenceService<AccountOperation> {

    /** The account operations that carry the invoice. */
    public List<AccountOperation> listByInvoice(Invoice invoice) {
        return getEntityManager().createQuery("select ao from AccountOperation ao join ao.invoices i where i.id = :id order by ao.id", AccountOperation.class)
            .setParameter("id", invoice.getId()).getResultList();
    }
}
