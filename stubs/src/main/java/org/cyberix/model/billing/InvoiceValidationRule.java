/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.scripts.ScriptInstance;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A rule an invoice of a type must pass, checked by a script with the rule's parameter values. */
@Entity
@Table(name = "billing_invoice_validation_rule")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_validation_rule_seq") })
@Getter
@Setter
public class InvoiceValidationRule extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_type_id")
    private InvoiceType invoiceType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_rule_id")
    private InvoiceValidationRule parentRule;

    @Column(name = "priority")
    private int priority;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_from")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_to")
    private Date validTo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "validation_script_id")
    private ScriptInstance validationScript;

    /** The status an invoice gets when the rule fails. */
    @Enumerated(EnumType.STRING)
    @Column(name = "fail_status", length = 25)
    private InvoiceStatusEnum failStatus;

    /** Values of the script's parameters, by parameter code. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "billing_invoice_validation_rule_values", joinColumns = @JoinColumn(name = "rule_id"))
    @MapKeyColumn(name = "parameter_code", length = 255)
    @Column(name = "parameter_value", columnDefinition = "text")
    private Map<String, String> ruleValues = new HashMap<>();
}
