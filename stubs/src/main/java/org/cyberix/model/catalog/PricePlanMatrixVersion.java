/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A version of a price plan, valid over a period: a flat price (or price EL) or matrix lines. */
@Entity
@Table(name = "cat_price_plan_version")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_price_plan_version_seq") })
@Getter
@Setter
public class PricePlanMatrixVersion extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_id")
    private PricePlanMatrix pricePlanMatrix;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private VersionStatusEnum status;

    @Embedded
    private DatePeriod validity = new DatePeriod();

    @Column(name = "price", precision = 23, scale = 12)
    private BigDecimal price;

    @Column(name = "price_el", length = 2000)
    private String priceEL;

    @OneToMany(mappedBy = "pricePlanMatrixVersion", fetch = FetchType.LAZY)
    private Set<PricePlanMatrixLine> lines = new HashSet<>();
}
