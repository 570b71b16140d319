/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A discount plan and its items. */
@Entity
@Table(name = "cat_discount_plan")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_discount_plan_seq") })
@Getter
@Setter
public class DiscountPlan extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "discountPlan", fetch = FetchType.LAZY)
    private List<DiscountPlanItem> discountPlanItems = new ArrayList<>();
}
