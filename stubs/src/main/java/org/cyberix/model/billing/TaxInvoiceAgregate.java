/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The subtotal of an invoice for one tax. */
@Entity
@DiscriminatorValue("T")
@Getter
@Setter
@NoArgsConstructor
public class TaxInvoiceAgregate extends InvoiceAgregate {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_id")
    private Tax tax;

    @Column(name = "tax_percent", precision = 23, scale = 12)
    private BigDecimal taxPercent;

    public TaxInvoiceAgregate(BillingAccount billingAccount, Tax tax, BigDecimal taxPercent, Invoice invoice) {
        setBillingAccount(billingAccount);
        setInvoice(invoice);
        this.tax = tax;
        this.taxPercent = taxPercent;
    }
}
