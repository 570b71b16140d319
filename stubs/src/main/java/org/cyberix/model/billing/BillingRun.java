/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.ICustomFieldEntity;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.crm.custom.CustomFieldValuesConverter;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A run that invoices the entities of a billing cycle. */
@Entity
@Table(name = "billing_billing_run")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_billing_run_seq") })
@Getter
@Setter
public class BillingRun extends AuditableEntity implements ICustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Convert(converter = CustomFieldValuesConverter.class)
    @Column(name = "cf_values", columnDefinition = "jsonb")
    private CustomFieldValues cfValues;

    /** The same cf_values column as raw JSON, read only, for queries on its presence. */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "cf_values", columnDefinition = "jsonb", insertable = false, updatable = false)
    private String cfValuesAsJson;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_cycle_id")
    private BillingCycle billingCycle;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private BillingRunStatusEnum status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "process_date")
    private Date processDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_date")
    private Date invoiceDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_transaction_date")
    private Date lastTransactionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "collection_date")
    private Date collectionDate;

    @Column(name = "skip_validation_script")
    private boolean skipValidationScript;

    @Column(name = "billing_account_number")
    private Integer billingAccountNumber;

    @Column(name = "billable_billing_account_number")
    private Integer billableBillingAccountNumber;

    @OneToMany(mappedBy = "billingRun", fetch = FetchType.LAZY)
    private List<Invoice> invoices = new ArrayList<>();
}
