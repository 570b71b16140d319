/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Invoice;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * An operation on a customer account (invoice, payment, ...). The kind is the "transaction_type"
 * column, readable as {@code type} ("I" for a recorded invoice).
 */
@Entity
@Table(name = "account_operation")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "transaction_type", length = 10)
@DiscriminatorValue("OCC")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "account_operation_seq") })
@Getter
@Setter
public class AccountOperation extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "transaction_type", length = 10, insertable = false, updatable = false)
    private String type;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "transaction_date")
    private Date transactionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "due_date")
    private Date dueDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_category")
    private OperationCategoryEnum transactionCategory;

    @Column(name = "amount", precision = 23, scale = 12)
    private BigDecimal amount;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "un_matching_amount", precision = 23, scale = 12)
    private BigDecimal unMatchingAmount;

    @Enumerated(EnumType.STRING)
    @Column(name = "matching_status")
    private MatchingStatusEnum matchingStatus;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    /** The direct debit request that collects or refunds this operation. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ddrequest_item_id")
    private DDRequestItem ddRequestItem;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "account_operation_invoice", joinColumns = @JoinColumn(name = "account_operation_id"),
            inverseJoinColumns = @JoinColumn(name = "invoice_id"))
    private List<Invoice> invoices = new ArrayList<>();
}
