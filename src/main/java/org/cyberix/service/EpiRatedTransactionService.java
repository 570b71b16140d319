/*
 * Deletes every rated transaction tied to a given EDR. When a transaction is on an invoice line,
 * that whole invoice is removed first, every one of its lines before the invoice itself, and the
 * transaction last.
 */
package org.cyberix.service;

import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.rating.EDR;
import org.cyberix.repository.RatedTransactionRepository;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;

@Stateless
public class EpiRatedTransactionService extends RatedTransactionRepository {

    @Inject
    private InvoiceLineService invoiceLineService;
    @Inject
    private InvoiceService invoiceService;


    /**
     * The EDR is matched through the "edr" attribute of the rated transactions.
     */
    public void removeRatedTransactionsByEdr(EDR edr) {
        List<RatedTransaction> allRatedTransactions = findAllByCustomAttribute("edr", edr);
        for (RatedTransaction rt : allRatedTransactions) {
            // Refreshed so the invoice-line link read next reflects the current persistent state.
            rt = refreshOrRetrieve(rt);
            if (rt.getInvoiceLine() != null) {
                InvoiceLine invoiceLine = invoiceLineService.refreshOrRetrieve(rt.getInvoiceLine());
                Invoice invoiceToDelete = invoiceService.refreshOrRetrieve(invoiceLine.getInvoice());
                // All lines of the invoice are removed, including lines that belong to other
                // transactions.
                List<InvoiceLine> allLines = invoiceLineService.listInvoiceLinesByInvoice(invoiceToDelete.getId());
                for (InvoiceLine line : allLines) {
                    invoiceLineService.remove(invoiceToDelete, line.getId());
                }
                // The invoice goes only after its lines, so no line is left pointing at a deleted
                // invoice.
                invoiceService.remove(invoiceToDelete);
            }
            remove(rt);
        }
    }

}
