/*
 * Maps a projected load curve as a row linked to one Prm, with creation and update audit fields.
 * No curve values or Curve link are held here, and several projections may point to the same PRM.
 */
package org.cyberix.model.rfp;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * The projected load curve of a PRM.
 */
@Entity
@Table(name = "ao_projected_curve")
@AttributeOverride(name = "id", column = @Column(name = "pcu_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_projected_curve_seq") })
@Getter
@Setter
public class ProjectedCurve extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Many-to-one owning side, with the foreign key in pcu_prm_id.
    @ManyToOne
    @JoinColumn(name = "pcu_prm_id")
    private Prm prm;

    @Column(name = "pcu_created_by")
    private String createdBy;

    // java.util.Date needs @Temporal. TIMESTAMP keeps both date and time of day, whereas DATE
    // would drop the time.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "pcu_created_at")
    private Date createdAt;

    @Column(name = "pcu_updated_by")
    private String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "pcu_updated_at")
    private Date updatedAt;
}
