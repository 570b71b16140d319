/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.service.base.PersistenceService;

/** Invoice lines. */
@Stateless
public class InvoiceLineService extends PersistenceService<InvoiceLine> {

    public List<InvoiceLine> listInvoiceLinesByInvoice(Long invoiceId) {
        return getEntityManager().createQuery("select il from InvoiceLine il where il.invoice.id = :id order by il.id", InvoiceLine.class)
            .setParameter("id", invoiceId).getResultList();
    }

    /** Fills the line as the one line of the deposit's invoice (the deposit's amount, no tax), and saves it. */
    public InvoiceLine createInvoiceLineWithInvoiceAndSD(SecurityDeposit securityDeposit, Invoice invoice, InvoiceLine invoiceLine) {
        invoiceLine.setInvoice(invoice);
        invoiceLine.setBillingAccount(securityDeposit.getBillingAccount());
        invoiceLine.setSubscription(securityDeposit.getSubscription());
        invoiceLine.setServiceInstance(securityDeposit.getServiceInstance());
        invoiceLine.setSeller(securityDeposit.getSeller());
        invoiceLine.setLabel(securityDeposit.getCode());
        invoiceLine.setValueDate(invoice.getInvoiceDate());
        invoiceLine.setQuantity(BigDecimal.ONE);
        invoiceLine.setUnitPrice(securityDeposit.getAmount());
        invoiceLine.setAmountWithoutTax(securityDeposit.getAmount());
        invoiceLine.setTaxRate(BigDecimal.ZERO);
        invoiceLine.setAmountTax(BigDecimal.ZERO);
        invoiceLine.setAmountWithTax(securityDeposit.getAmount());
        invoiceLine.setStatus(InvoiceLineStatusEnum.BILLED);
        create(invoiceLine);
        invoice.getInvoiceLines().add(invoiceLine);
        return invoiceLine;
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
