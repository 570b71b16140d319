package org.cyberix.service.invoice;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.service.base.PersistenceService;

/**
 * Records on an invoice what became of sending it to Biztalk.
 */
@Stateless
public class InvoiceServiceIngenico extends PersistenceService<Invoice> {

    private static final String BIZTALK_SEND_STATUS = "BIZTALK_SEND_STATUS";
    private static final String BIZTALK_DTO_PAYLOAD = "BIZTALK_DTO_PAYLOAD";
    private static final String BIZTALK_INTERNAL_REFERENCE = "BIZTALK_INTERNAL_REFERENCE";
    private static final String BIZTALK_ERROR_MESSAGE = "BIZTALK_ERROR_MESSAGE";

    /**
     * The payload built for the invoice, to be sent later.
     */
    public void updateJsonPayload(Invoice invoice, String payload) {
        invoice.setCfValue(BIZTALK_DTO_PAYLOAD, payload);
        update(invoice);
    }

    /**
     * Sent: status SENT, the payload sent and Biztalk's reference of it.
     */
    public void updateInvoiceSentStatus(Invoice invoice, String payload, String internalReference) {
        invoice.setCfValue(BIZTALK_SEND_STATUS, "SENT");
        invoice.setCfValue(BIZTALK_DTO_PAYLOAD, payload);
        invoice.setCfValue(BIZTALK_INTERNAL_REFERENCE, internalReference);
        update(invoice);
    }

    /**
     * Refused: status ERROR, the payload sent and Biztalk's message.
     */
    public void updateInvoiceErrorStatus(Invoice invoice, String payload, String errorMessage) {
        invoice.setCfValue(BIZTALK_SEND_STATUS, "ERROR");
        invoice.setCfValue(BIZTALK_DTO_PAYLOAD, payload);
        invoice.setCfValue(BIZTALK_ERROR_MESSAGE, errorMessage);
        update(invoice);
    }
}
