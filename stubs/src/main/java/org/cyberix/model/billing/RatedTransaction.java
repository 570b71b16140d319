/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.rating.EDR;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A rated amount ready to be invoiced, aggregating wallet operations. */
@Entity
@Table(name = "billing_rated_transaction")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_rated_transaction_seq") })
@NamedQueries({
        @NamedQuery(name = "RatedTransaction.cancelByWOIds", query = "update RatedTransaction rt set rt.status = org.cyberix.model.billing.RatedTransactionStatusEnum.CANCELED,"
                + " rt.auditable.updated = :now where rt.id in (select wo.ratedTransaction.id from WalletOperation wo where wo.id in :woIds)"),
        @NamedQuery(name = "RatedTransaction.reopenRatedTransactions", query = "update RatedTransaction rt set rt.status = org.cyberix.model.billing.RatedTransactionStatusEnum.OPEN,"
                + " rt.invoiceLine = null, rt.invoice = null, rt.auditable.updated = :now where rt.id in :rtIds") })
@Getter
@Setter
public class RatedTransaction extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private RatedTransactionStatusEnum status = RatedTransactionStatusEnum.OPEN;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_line_id")
    private InvoiceLine invoiceLine;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "charge_instance_id")
    private ChargeInstance chargeInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contract_line_id")
    private ContractItem contractLine;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "edr_id")
    private EDR edr;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "usage_date")
    private Date usageDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "quantity", precision = 23, scale = 12)
    private BigDecimal quantity;

    @Column(name = "unit_amount_without_tax", precision = 23, scale = 12)
    private BigDecimal unitAmountWithoutTax;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_with_tax", precision = 23, scale = 12)
    private BigDecimal amountWithTax;

    @Column(name = "amount_tax", precision = 23, scale = 12)
    private BigDecimal amountTax;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_id")
    private Tax tax;

    @Column(name = "parameter_1", length = 255)
    private String parameter1;

    @Column(name = "parameter_2", length = 255)
    private String parameter2;

    @Column(name = "parameter_3", length = 255)
    private String parameter3;

    @Column(name = "parameter_extra", columnDefinition = "text")
    private String parameterExtra;
}
