/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** What invoice documents show. */
@Entity
@Table(name = "billing_invoice_configuration")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_configuration_seq") })
@Getter
@Setter
public class InvoiceConfiguration extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "display_detail")
    private boolean displayDetail;

    @Column(name = "display_offers")
    private boolean displayOffers;

    @Column(name = "display_user_account_hierarchy")
    private boolean displayUserAccountHierarchy;
}
