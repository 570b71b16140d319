/*
 * Maps the header of a time series, keeping its type and step as raw integer ids while the values
 * live in the cascaded BinaryCurve. The enum accessors convert on each read, and the enum setters
 * write back only the id. The raw id fields and the enum views are therefore one piece of state.
 */
package org.cyberix.model.rfp;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * A time series of values from a start to an end date at a fixed step; its values are in its BinaryCurve.
 */
@Entity
@Table(name = "ao_curve")
@AttributeOverride(name = "id", column = @Column(name = "crv_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_curve_seq") })
@Getter
@Setter
public class Curve extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "crv_curve_type_id")
    private Integer curveTypeId;

    @Column(name = "crv_start_date")
    private ZonedDateTime startDate;

    @Column(name = "crv_end_date")
    private ZonedDateTime endDate;

    @Column(name = "crv_step_id")
    private Integer stepId;

    @OneToOne(mappedBy = "curve", cascade = CascadeType.ALL)
    private BinaryCurve binaryCurve;

    @Column(name = "crv_total_volume")
    private Double totalVolume;

    @Column(name = "crv_annual_volume")
    private Double annualVolume;

    public CurveTypeEnum getCurveType() {
        // An id with no matching type, null included, gives null here rather than an exception.
        return CurveTypeEnum.fromId(curveTypeId);
    }

    public void setCurveType(CurveTypeEnum curveType) {
        this.curveTypeId = curveType == null ? null : curveType.getId();
    }

    public StepEnum getStep() {
        // The null check is needed because StepEnum.fromId throws BusinessException when nothing
        // matches, including for null. An unknown non-null id such as 7 still throws.
        return stepId == null ? null : StepEnum.fromId(stepId);
    }

    public void setStep(StepEnum step) {
        this.stepId = step == null ? null : step.getId();
    }
}
