/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A request to build a direct debit lot. */
@Entity
@Table(name = "ar_ddrequest_lot_op")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ar_ddrequest_lot_op_seq") })
public class DDRequestLotOp extends AuditableEntity {

    private static final long serialVersionUID = 1L;
}
