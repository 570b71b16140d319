/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/** A charge applied to usage: it takes the EDRs whose first parameter equals its filter (any EDR when the filter is empty). */
@Entity
@DiscriminatorValue("U")
@Getter
@Setter
public class UsageChargeTemplate extends ChargeTemplate {

    private static final long serialVersionUID = 1L;

    @Column(name = "filter_param_1")
    private String filterParam1;

    public UsageChargeTemplate() {
        setChargeMainType(ChargeMainTypeEnum.USAGE);
    }
}
