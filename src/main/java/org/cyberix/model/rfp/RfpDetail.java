/*
 * Maps the link between one Prm and one Rfp, with per-pair flags, a load curve integration status
 * id and audit fields. The named query RfdDetail.findByPrmReferenceAndRfpId finds the detail by
 * joining through prm to its reference and through rfp to its id. Statuses are kept as raw
 * integers and have no enum accessor.
 */
package org.cyberix.model.rfp;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * The link of a PRM to an RFP, with the processing statuses of the PRM for that RFP (ids of RfpStatusEnum).
 */
@Entity
@Table(name = "ao_rfp_detail")
@AttributeOverride(name = "id", column = @Column(name = "rfd_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_rfp_detail_seq") })
@NamedQuery(name = "RfdDetail.findByPrmReferenceAndRfpId", query = "select rfd from RfpDetail rfd where rfd.prm.reference = :prmReference and rfd.rfp.id = :rfpId")
@Getter
@Setter
public class RfpDetail extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "rfd_rfp_id")
    private Rfp rfp;

    @ManyToOne
    @JoinColumn(name = "rfd_prm_id")
    private Prm prm;

    // Boxed Boolean, so unlike Prm.archived it can be null.
    @Column(name = "rfd_archived")
    private Boolean archived;

    // Holds an RfpStatusEnum id: null stands for NOT_STARTED, and 1, 2 and 3 stand for
    // IN_PROGRESS, OK and KO. Nothing here converts between enum and id, so callers do it.
    @Column(name = "rfd_load_curve_integration_status_id")
    private Integer loadCurveIntegrationStatusId;

    @Column(name = "rfd_public_lighting_reconstitution")
    private Boolean publicLightingReconstitution;

    @Column(name = "rfd_created_by")
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "rfd_created_at")
    private Date createdAt;

    @Column(name = "rfd_updated_by")
    private String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "rfd_updated_at")
    private Date updatedAt;
}
