/*
 * Links a PRM and a temporal class to one Curve: each row tells which curve was billed for that
 * class. Its columns carry the abc_ prefix, and the inherited id is remapped to abc_id.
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
 * A billed curve of a PRM for a temporal class.
 */
@Entity
@Table(name = "ao_billed_curve")
@AttributeOverride(name = "id", column = @Column(name = "abc_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_billed_curve_seq") })
@Getter
@Setter
public class BilledCurve extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // ManyToOne is eager by default in JPA, so loading a billed curve also loads its Prm, and
    // likewise its Curve below.
    @ManyToOne
    @JoinColumn(name = "abc_prm_id")
    private Prm prm;

    // Free text; nothing here limits which temporal classes are allowed.
    @Column(name = "abc_temporal_class")
    private String temporalClass;

    @ManyToOne
    @JoinColumn(name = "abc_curve_id")
    private Curve curve;
}
