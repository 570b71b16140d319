/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.service.base.PersistenceService;

/** Invoices recorded on customer accounts. */
@Stateless
public class RecordedInvoiceService extends PersistenceService<RecordedInvoice> {

    /**
     * Records a numbered invoice on its customer account: an unmatched operation of the invoice's amount with
     * tax, due at its due date (else its invoice date), on the template's side (DEBIT without template).
     */
    public RecordedInvoice generateRecordedInvoice(Invoice invoice, OCCTemplate occTemplate) throws InvoiceExistException, ImportInvoiceException {
        if (invoice.getRecordedInvoice() != null) {
            throw new InvoiceExistException("Invoice " + invoice.getInvoiceNumber() + " is already recorded");
        }
        if (invoice.getInvoiceNumber() == null) {
            throw new ImportInvoiceException("Invoice " + invoice.getId() + " has no number");
        }
        RecordedInvoice recordedInvoice = new RecordedInvoice();
        recordedInvoice.setCode(occTemplate != null ? occTemplate.getCode() : null);
        recordedInvoice.setDescription(occTemplate != null ? occTemplate.getDescription() : null);
        recordedInvoice.setInvoice(invoice);
        recordedInvoice.getInvoices().add(invoice);
        recordedInvoice.setCustomerAccount(invoice.getBillingAccount().getCustomerAccount());
        recordedInvoice.setSeller(invoice.getSeller());
        recordedInvoice.setTransactionCategory(occTemplate != null && occTemplate.getOccCategory() != null ? occTemplate.getOccCategory() : OperationCategoryEnum.DEBIT);
        recordedInvoice.setTransactionDate(new Date());
        recordedInvoice.setDueDate(invoice.getDueDate() != null ? invoice.getDueDate() : invoice.getInvoiceDate());
        recordedInvoice.setAmount(invoice.getAmountWithTax());
        recordedInvoice.setAmountWithoutTax(invoice.getAmountWithoutTax());
        recordedInvoice.setUnMatchingAmount(invoice.getAmountWithTax());
        recordedInvoice.setMatchingStatus(MatchingStatusEnum.O);
        create(recordedInvoice);
        invoice.setRecordedInvoice(recordedInvoice);
        return recordedInvoice;
    }
}
