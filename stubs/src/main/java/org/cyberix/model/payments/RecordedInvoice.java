/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.cyberix.model.billing.Invoice;

import lombok.Getter;
import lombok.Setter;

/** The account operation that records an invoice on the customer account (type "I"). */
@Entity
@DiscriminatorValue("I")
@Getter
@Setter
public class RecordedInvoice extends AccountOperation {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;
}
