/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.ICustomFieldEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.catalog.DiscountPlan;
import org.cyberix.model.catalog.DiscountPlanItem;
import org.cyberix.model.catalog.DiscountPlanItemTypeEnum;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.crm.custom.CustomFieldValuesConverter;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A line to invoice, grouping rated transactions; attached to an invoice once invoiced. */
@Entity
@Table(name = "billing_invoice_line")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_line_seq") })
@NamedQueries({
        @NamedQuery(name = "InvoiceLine.cancelInvoiceLineByWoIds", query = "update InvoiceLine il set il.status = org.cyberix.model.billing.InvoiceLineStatusEnum.CANCELED,"
                + " il.auditable.updated = :now where il.id in (select wo.ratedTransaction.invoiceLine.id from WalletOperation wo where wo.id in :woIds)") })
@Getter
@Setter
@NoArgsConstructor
public class InvoiceLine extends AuditableEntity implements ICustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Convert(converter = CustomFieldValuesConverter.class)
    @Column(name = "cf_values", columnDefinition = "jsonb")
    private CustomFieldValues cfValues;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offer_template_id")
    private OfferTemplate offerTemplate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "commercial_order_id")
    private CommercialOrder commercialOrder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "accounting_article_id")
    private AccountingArticle accountingArticle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_id")
    private Tax tax;

    @Enumerated(EnumType.STRING)
    @Column(name = "tax_mode", length = 20)
    private InvoiceLineTaxModeEnum taxMode;

    @Column(name = "tax_rate", precision = 23, scale = 12)
    private BigDecimal taxRate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discounted_invoice_line_id")
    private InvoiceLine discountedInvoiceLine;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discount_plan_id")
    private DiscountPlan discountPlan;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discount_plan_item_id")
    private DiscountPlanItem discountPlanItem;

    @Enumerated(EnumType.STRING)
    @Column(name = "discount_plan_type", length = 50)
    private DiscountPlanItemTypeEnum discountPlanType;

    @Column(name = "discount_value", precision = 23, scale = 12)
    private BigDecimal discountValue;

    @Column(name = "sequence")
    private Integer sequence;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private InvoiceLineStatusEnum status = InvoiceLineStatusEnum.OPEN;

    @Column(name = "label", length = 255)
    private String label;

    @Column(name = "invoice_key", length = 255)
    private String invoiceKey;

    @Column(name = "invoice_type_id")
    private Long invoiceTypeId;

    @Column(name = "payment_method_id")
    private Long paymentMethodId;

    @Column(name = "open_order_number", length = 255)
    private String openOrderNumber;

    @Embedded
    private DatePeriod validity = new DatePeriod();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "value_date")
    private Date valueDate;

    @Column(name = "quantity", precision = 23, scale = 12)
    private BigDecimal quantity;

    @Column(name = "unit_price", precision = 23, scale = 12)
    private BigDecimal unitPrice;

    @Column(name = "raw_amount", precision = 23, scale = 12)
    private BigDecimal rawAmount;

    @Column(name = "discount_amount", precision = 23, scale = 12)
    private BigDecimal discountAmount;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax", precision = 23, scale = 12)
    private BigDecimal amountTax;

    @Column(name = "amount_with_tax", precision = 23, scale = 12)
    private BigDecimal amountWithTax;

    @Column(name = "trans_amount_without_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountWithoutTax;

    @Column(name = "trans_amount_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountTax;

    @Column(name = "trans_amount_with_tax", precision = 23, scale = 12)
    private BigDecimal transactionalAmountWithTax;

    @Column(name = "trans_discount_amount", precision = 23, scale = 12)
    private BigDecimal transactionalDiscountAmount;

    @Column(name = "trans_raw_amount", precision = 23, scale = 12)
    private BigDecimal transactionalRawAmount;

    @OneToMany(mappedBy = "invoiceLine", fetch = FetchType.LAZY)
    private List<RatedTransaction> ratedTransactions = new ArrayList<>();

    /** The amounts in the trading currency, when not given, are the amounts at the rate of the invoice's currency (1 without one). */
    @PrePersist
    void fillTransactionalAmounts() {
        BigDecimal rate = invoice != null && invoice.getTradingCurrency() != null && invoice.getTradingCurrency().getCurrentRate() != null
            ? invoice.getTradingCurrency().getCurrentRate() : BigDecimal.ONE;
        transactionalAmountWithoutTax = transactionalAmountWithoutTax != null || amountWithoutTax == null ? transactionalAmountWithoutTax : amountWithoutTax.multiply(rate);
        transactionalAmountTax = transactionalAmountTax != null || amountTax == null ? transactionalAmountTax : amountTax.multiply(rate);
        transactionalAmountWithTax = transactionalAmountWithTax != null || amountWithTax == null ? transactionalAmountWithTax : amountWithTax.multiply(rate);
    }

    /** A copy of the line for the given invoice: same parties, article, tax, label, period, quantity and amounts. */
    public InvoiceLine(InvoiceLine source, Invoice invoice) {
        this.invoice = invoice;
        this.billingAccount = source.billingAccount;
        this.billingRun = source.billingRun;
        this.subscription = source.subscription;
        this.userAccount = source.userAccount;
        this.seller = source.seller;
        this.offerTemplate = source.offerTemplate;
        this.serviceInstance = source.serviceInstance;
        this.commercialOrder = source.commercialOrder;
        this.accountingArticle = source.accountingArticle;
        this.tax = source.tax;
        this.taxMode = source.taxMode;
        this.taxRate = source.taxRate;
        this.status = source.status;
        this.label = source.label;
        this.invoiceKey = source.invoiceKey;
        this.invoiceTypeId = source.invoiceTypeId;
        this.paymentMethodId = source.paymentMethodId;
        this.openOrderNumber = source.openOrderNumber;
        this.validity = source.validity == null ? new DatePeriod() : new DatePeriod(source.validity.getFrom(), source.validity.getTo());
        this.valueDate = source.valueDate;
        this.quantity = source.quantity;
        this.unitPrice = source.unitPrice;
        this.rawAmount = source.rawAmount;
        this.amountWithoutTax = source.amountWithoutTax;
        this.amountTax = source.amountTax;
        this.amountWithTax = source.amountWithTax;
    }
}
