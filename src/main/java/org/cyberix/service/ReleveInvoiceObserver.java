/*
 * Forwards CDI events to ReleveBillingLifecycleService.finalizeInvoice. Created and updated events
 * for any BaseEntity, and invoice-numbering events, all go through one filter that passes on only
 * Invoice instances, so the same invoice can be finalized several times.
 */
package org.cyberix.service;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.cyberix.event.qualifier.Created;
import org.cyberix.event.qualifier.InvoiceNumberAssigned;
import org.cyberix.event.qualifier.Updated;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Invoice;

@ApplicationScoped
public class ReleveInvoiceObserver {

    @Inject
    private ReleveBillingLifecycleService lifecycleService;

    public void created(@Observes @Created BaseEntity entity) {
        finalizeInvoice(entity);
    }

    public void updated(@Observes @Updated BaseEntity entity) {
        finalizeInvoice(entity);
    }

    public void numbered(@Observes @InvoiceNumberAssigned Invoice invoice) {
        finalizeInvoice(invoice);
    }

    /**
     * Entities that are not invoices are dropped here.
     */
    private void finalizeInvoice(BaseEntity entity) {
        if (entity instanceof Invoice) {
            lifecycleService.finalizeInvoice((Invoice) entity);
        }
    }
}
