/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.billing.TaxClass;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A charge of the catalog (one-shot, recurring or usage) and its price plans. */
@Entity
@Table(name = "cat_charge_template")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "charge_type")
@DiscriminatorValue("C")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_charge_template_seq") })
@Getter
@Setter
public class ChargeTemplate extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    public enum ChargeMainTypeEnum {
        RECURRING, ONESHOT, USAGE
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "charge_main_type")
    private ChargeMainTypeEnum chargeMainType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_class_id")
    private TaxClass taxClass;

    @OneToMany(mappedBy = "chargeTemplate", fetch = FetchType.LAZY)
    private Set<PricePlanMatrix> pricePlans = new HashSet<>();
}
