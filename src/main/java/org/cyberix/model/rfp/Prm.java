/*
 * Maps a point of delivery, identified by its required reference, which the named query
 * Prm.findByReference matches exactly. The row carries company identifiers, a link to the
 * distribution company, an archive flag, counters of cancelled and regularised readings, lot and
 * poste labels, and audit fields. LoadCurve, ProjectedCurve, EnedisContractualData and RfpDetail
 * rows point to it.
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
 * A point of delivery (PRM) of an RFP, by its reference.
 */
@Entity
@Table(name = "ao_prm")
@AttributeOverride(name = "id", column = @Column(name = "prm_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_prm_seq") })
@NamedQuery(name = "Prm.findByReference", query = "select p from Prm p where p.reference = :reference")
@Getter
@Setter
public class Prm extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Limited to 25 characters and not null. No unique constraint is declared here, so
    // findByReference returns every row with a given reference.
    @Column(name = "prm_reference", length = 25, nullable = false)
    private String reference;

    // A SIRET is 14 digits, and its first 9 are the SIREN, which matches the two column lengths.
    // No code here keeps the two fields consistent.
    @Column(name = "prm_siret_number", length = 14)
    private String siretNumber;

    @Column(name = "prm_siren_number", length = 9)
    private String sirenNumber;

    @ManyToOne
    @JoinColumn(name = "prm_elec_distribution_company_id")
    private ElecDistributionCompany elecDistributionCompany;

    // Primitive, so a new instance starts at false and the field cannot hold null, unlike the
    // Boolean archived of RfpDetail.
    @Column(name = "prm_archived")
    private boolean archived;

    /** Number of cancelled billed readings ("Annulé"). */
    @Column(name = "prm_canceled_measure")
    private Long canceledMeasure;

    /** Number of regularised billed readings ("Régularisé"). */
    @Column(name = "prm_regularized_measure")
    private Long regularizedMeasure;

    @Column(name = "prm_lot")
    private String lot;

    @Column(name = "prm_poste")
    private String poste;

    @Column(name = "prm_created_by")
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "prm_created_at")
    private Date createdAt;

    @Column(name = "prm_updated_by")
    private String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "prm_updated_at")
    private Date updatedAt;
}
