/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.ICustomFieldEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.crm.custom.CustomFieldValuesConverter;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An invoice of a billing account, made of invoice lines and aggregates. */
@Entity
@Table(name = "billing_invoice")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_seq") })
@Getter
@Setter
public class Invoice extends AuditableEntity implements ICustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Convert(converter = CustomFieldValuesConverter.class)
    @Column(name = "cf_values", columnDefinition = "jsonb")
    private CustomFieldValues cfValues;

    @Column(name = "invoice_number", length = 50)
    private String invoiceNumber;

    @Column(name = "temporary_invoice_number", length = 60)
    private String temporaryInvoiceNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_date")
    private Date invoiceDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "due_date")
    private Date dueDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "initial_collection_date")
    private Date initialCollectionDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private InvoiceStatusEnum status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "status_date")
    private Date statusDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status", length = 25)
    private InvoicePaymentStatusEnum paymentStatus;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "payment_status_date")
    private Date paymentStatusDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_type_id")
    private InvoiceType invoiceType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_currency_id")
    private TradingCurrency tradingCurrency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_country_id")
    private Country tradingCountry;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "payment_method_id")
    private PaymentMethod paymentMethod;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method_type", length = 50)
    private PaymentMethodEnum paymentMethodType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "recorded_invoice_id")
    private RecordedInvoice recordedInvoice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rejected_by_rule_id")
    private InvoiceValidationRule rejectedByRule;

    @Column(name = "reject_reason", columnDefinition = "text")
    private String rejectReason;

    @Column(name = "comment", length = 1200)
    private String comment;

    @Column(name = "detailed_invoice")
    private boolean detailedInvoice;

    /** Set by the dunning and payment plan features; read only by native SQL. */
    @Column(name = "related_dunning_collection_plan_id")
    private Long relatedDunningCollectionPlanId;

    @Column(name = "payment_plan_id")
    private Long paymentPlanId;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax", precision = 23, scale = 12)
    private BigDecimal amountTax;

    @Column(name = "amount_with_tax", precision = 23, scale = 12)
    private BigDecimal amountWithTax;

    @Column(name = "amount_without_tax_before_discount", precision = 23, scale = 12)
    private BigDecimal amountWithoutTaxBeforeDiscount;

    @Column(name = "discount_amount", precision = 23, scale = 12)
    private BigDecimal discountAmount;

    @Column(name = "raw_amount", precision = 23, scale = 12)
    private BigDecimal rawAmount;

    @Column(name = "net_to_pay", precision = 23, scale = 12)
    private BigDecimal netToPay;

    @Column(name = "due_balance", precision = 23, scale = 12)
    private BigDecimal dueBalance;

    @Column(name = "trans_amount_without_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountWithoutTax;

    @Column(name = "trans_amount_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountTax;

    @Column(name = "trans_amount_with_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountWithTax;

    @Column(name = "trans_amount_without_tax_before_discount", precision = 23, scale = 12)
    private BigDecimal transactionalAmountWithoutTaxBeforeDiscount;

    @Column(name = "trans_discount_amount", precision = 23, scale = 12)
    private BigDecimal transactionalDiscountAmount;

    @Column(name = "trans_raw_amount", precision = 23, scale = 12)
    private BigDecimal transactionalRawAmount;

    @OneToMany(mappedBy = "invoice", fetch = FetchType.LAZY)
    private List<InvoiceLine> invoiceLines = new ArrayList<>();

    /** Invoices linked to this one (advances, adjusted invoices...). */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "billing_linked_invoices", joinColumns = @JoinColumn(name = "invoice_id"), inverseJoinColumns = @JoinColumn(name = "linked_invoice_id"))
    private List<Invoice> linkedInvoices = new ArrayList<>();

    @OneToMany(mappedBy = "invoice", fetch = FetchType.LAZY)
    private List<InvoiceAgregate> invoiceAgregates = new ArrayList<>();

    /** The final number once assigned, else the temporary one. */
    public String getInvoiceNumberOrTemporaryNumber() {
        return invoiceNumber != null ? invoiceNumber : temporaryInvoiceNumber;
    }

    /** The distinct subscriptions of the invoice lines. */
    public List<Subscription> getSubscriptions() {
        return invoiceLines.stream().map(InvoiceLine::getSubscription).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }
}
