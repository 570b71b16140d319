/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An invoice category, grouping invoice sub-categories. */
@Entity
@Table(name = "billing_invoice_cat")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_cat_seq") })
@Getter
@Setter
public class InvoiceCategory extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "sort_index")
    private Integer sortIndex;
}
