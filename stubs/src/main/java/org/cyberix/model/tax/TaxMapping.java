/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.tax;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.TaxCategory;
import org.cyberix.model.billing.TaxClass;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** The tax of a charge tax class for an account tax category; a null category applies to any account. */
@Entity
@Table(name = "billing_tax_mapping")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_tax_mapping_seq") })
@Getter
@Setter
public class TaxMapping extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_tax_category_id")
    private TaxCategory accountTaxCategory;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "charge_tax_class_id")
    private TaxClass chargeTaxClass;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_id")
    private Tax tax;
}
