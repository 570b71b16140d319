/*
 * Joins a Prm to a Curve under a business step label, so a metered series is reached through its
 * PRM. Both links are many-to-one, so a PRM can carry several load curves, and the mapping does
 * not stop two rows from sharing a Curve.
 */
package org.cyberix.model.rfp;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * A metered load curve of a PRM for a business step.
 */
@Entity
@Table(name = "ao_load_curve")
@AttributeOverride(name = "id", column = @Column(name = "loc_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_load_curve_seq") })
@Getter
@Setter
public class LoadCurve extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "loc_prm_id")
    private Prm prm;

    // Stored as free text with no enum conversion, unlike the step of the Curve itself.
    @Column(name = "loc_business_step")
    private String businessStep;

    @ManyToOne
    @JoinColumn(name = "loc_curve_id")
    private Curve curve;
}
