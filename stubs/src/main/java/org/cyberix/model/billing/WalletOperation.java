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
import org.cyberix.model.admin.Seller;
import org.cyberix.model.rating.EDR;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A rated charge application on a wallet, before it is grouped into a rated transaction. */
@Entity
@Table(name = "billing_wallet_operation")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_wallet_operation_seq") })
@NamedQueries({
        @NamedQuery(name = "WalletOperation.setStatusToCanceledById", query = "update WalletOperation wo set wo.status = org.cyberix.model.billing.WalletOperationStatusEnum.CANCELED,"
                + " wo.auditable.updated = :now where wo.id in :woIds") })
@Getter
@Setter
public class WalletOperation extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private WalletOperationStatusEnum status = WalletOperationStatusEnum.OPEN;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rated_transaction_id")
    private RatedTransaction ratedTransaction;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "edr_id")
    private EDR edr;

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
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "operation_date")
    private Date operationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "quantity", precision = 23, scale = 12)
    private BigDecimal quantity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_id")
    private Tax tax;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_class_id")
    private TaxClass taxClass;

    @Column(name = "tax_percent", precision = 23, scale = 12)
    private BigDecimal taxPercent;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax", precision = 23, scale = 12)
    private BigDecimal amountTax;

    @Column(name = "amount_with_tax", precision = 23, scale = 12)
    private BigDecimal amountWithTax;

    @Column(name = "parameter_1", length = 255)
    private String parameter1;
}
