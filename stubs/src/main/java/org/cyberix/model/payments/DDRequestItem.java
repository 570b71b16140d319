/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** One direct debit request of a lot. */
@Entity
@Table(name = "ar_ddrequest_item")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ar_ddrequest_item_seq") })
@Getter
@Setter
public class DDRequestItem extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ddrequest_lot_id")
    private DDRequestLOT ddRequestLOT;

    @Column(name = "amount", precision = 23, scale = 12)
    private BigDecimal amount;

    /** The operations this request collects or refunds. */
    @OneToMany(mappedBy = "ddRequestItem", fetch = FetchType.LAZY)
    private List<AccountOperation> accountOperations = new ArrayList<>();

    /** The payment or refund made for this request. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "payment_id")
    private AccountOperation payment;

    /** The reason code the bank rejected this request with. */
    @Column(name = "rejected_cause")
    private String rejectedCause;
}
