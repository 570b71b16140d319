/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.cpq;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A product of the catalog. */
@Entity
@Table(name = "cpq_product")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cpq_product_seq") })
public class Product extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
