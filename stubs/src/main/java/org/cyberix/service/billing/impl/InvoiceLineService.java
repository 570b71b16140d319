/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.service.base.PersistenceService;

/** Invoice lines. */
@Stateless
public class InvoiceLineService extends PersistenceService<InvoiceLine> {

    public List<InvoiceLine> listInvoiceLinesByInvoice(Long invoiceId) {
        return getEntityManager().createQuery("select il from InvoiceLine il where il.invoice.id = :id order by il.id", InvoiceLine.class)
            .setParameter("id", invoiceId).getResultList();
    }

    /** Removes a line of the invoice; its rated transactions go back to OPEN, unlinked. */
    public void remove(Invoice invoice, Long invoiceLineId) {
        InvoiceLine line = findById(invoiceLineId);
        if (line == null || line.getInvoice() == null || !line.getInvoice().getId().equals(invoice.getId())) {
            return;
        }
        List<Long> rtIds = getEntityManager().createQuery("select rt.id from RatedTransaction rt where rt.invoiceLine.id = :id", Long.class)
            .setParameter("id", invoiceLineId).getResultList();
        if (!rtIds.isEmpty()) {
            getEntityManager().createNamedQuery("RatedTransaction.reopenRatedTransactions").setParameter("rtIds", rtIds).setParameter("now", new Date())
                .executeUpdate();
        }
        invoice.getInvoiceLines().remove(line);
        remove(line);
    }
}
