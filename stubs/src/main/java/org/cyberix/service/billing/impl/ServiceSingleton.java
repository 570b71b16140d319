/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;

/** Counters and numbers given out one at a time. */
@Singleton
public class ServiceSingleton {

    @PersistenceContext
    private EntityManager entityManager;

    @Inject
    private InvoiceService invoiceService;

    /** One more deposit made from the template. */
    public void incrementSDTemplateInstanciationNumber(SecurityDepositTemplate template) {
        SecurityDepositTemplate managed = entityManager.find(SecurityDepositTemplate.class, template.getId());
        managed.setNumberOfInstantiation(managed.getNumberOfInstantiation() == null ? 1L : managed.getNumberOfInstantiation() + 1);
    }

    /** Gives the invoice its number; saves it when asked (a managed invoice is saved with its transaction). */
    public Invoice assignInvoiceNumber(Invoice invoice, boolean save) {
        invoiceService.assignInvoiceNumber(invoice);
        return save && !entityManager.contains(invoice) ? invoiceService.update(invoice) : invoice;
    }

    /** Gives the invoice its number and saves it. */
    public Invoice assignInvoiceNumber(Invoice invoice) {
        return assignInvoiceNumber(invoice, true);
    }
}
