/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.payments.PaymentMethod;

/** Invoice lines that go into one invoice, with the header values they share. */
@Getter
@Setter
public class InvoiceLinesGroup {

    private String invoiceKey;
    private BillingAccount billingAccount;
    private BillingCycle billingCycle;
    private Seller seller;
    private InvoiceType invoiceType;
    private PaymentMethod paymentMethod;
    private String openOrderNumber;
    private List<InvoiceLine> invoiceLines = new ArrayList<>();
}
