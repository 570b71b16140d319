/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.cpq.commercial;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.cpq.AttributeValue;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An attribute value given with an ordered product. */
@Entity
@Table(name = "cpq_order_attribute")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cpq_order_attribute_seq") })
public class OrderAttribute extends AttributeValue {

    private static final long serialVersionUID = 1L;
}
