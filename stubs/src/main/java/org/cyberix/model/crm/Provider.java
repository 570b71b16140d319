/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.billing.Currency;
import org.cyberix.model.billing.InvoiceConfiguration;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** The platform tenant: amount rounding, tax mode, currency and invoice configuration. */
@Entity
@Table(name = "crm_provider")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "crm_provider_seq") })
@Getter
@Setter
public class Provider extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** Number of decimals amounts are rounded to. */
    @Column(name = "rounding")
    private Integer rounding = 2;

    @Enumerated(EnumType.STRING)
    @Column(name = "rounding_mode")
    private RoundingModeEnum roundingMode = RoundingModeEnum.NEAREST;

    /** True when prices are entered without tax (business customers). */
    @Column(name = "entreprise")
    private boolean entreprise;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_id")
    private Currency currency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_configuration_id")
    private InvoiceConfiguration invoiceConfiguration;

    /** The invoice configuration, or a default one when none is set. */
    public InvoiceConfiguration getInvoiceConfigurationOrDefault() {
        return invoiceConfiguration != null ? invoiceConfiguration : new InvoiceConfiguration();
    }
}
