/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.scripts.ScriptInstance;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A billing cycle: which entities a billing run invoices, on a calendar. */
@Entity
@Table(name = "billing_cycle")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_cycle_seq") })
@Getter
@Setter
public class BillingCycle extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 20)
    private BillingEntityTypeEnum type;

    /** Id of the cycle's calendar row (cat_calendar), joined by native SQL. */
    @Column(name = "calendar")
    private Long calendar;

    /**
     * The script that splits a billing account's lines into invoices (context invoiceLinesGroup, CONTEXT_ENTITY =
     * the billing account; RESULT_VALUE = the InvoiceLinesGroups, one invoice each).
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "splitting_script_id")
    private ScriptInstance splittingScript;
}
