/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** The value of one column in a price plan line: a string, a boolean or a [from, to) range. */
@Entity
@Table(name = "cat_price_plan_matrix_value")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_price_plan_matrix_value_seq") })
@Getter
@Setter
public class PricePlanMatrixValue extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_line_id")
    private PricePlanMatrixLine pricePlanMatrixLine;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_column_id")
    private PricePlanMatrixColumn pricePlanMatrixColumn;

    @Column(name = "string_value")
    private String stringValue;

    @Column(name = "boolean_value")
    private Boolean booleanValue;

    @Column(name = "from_double_value")
    private Double fromDoubleValue;

    @Column(name = "to_double_value")
    private Double toDoubleValue;
}
