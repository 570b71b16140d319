/*
 * Stores one billed meter reading of a PRM: its calendar and temporal class, reason and business
 * step, the dates it covers, the measure name and status, and its own creation and update trail.
 * Columns carry the bmr_ prefix, and the inherited id is remapped to bmr_id. The named query
 * BilledMeterReading.findAll loads every row, with no filter or order.
 */
package org.cyberix.model.rfp;

import java.time.LocalDate;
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
 * A billed meter reading of a PRM.
 */
@Entity
@Table(name = "ao_billed_meter_readings")
@AttributeOverride(name = "id", column = @Column(name = "bmr_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_billed_meter_readings_seq") })
@NamedQuery(name = "BilledMeterReading.findAll", query = "select bmr from BilledMeterReading bmr")
@Getter
@Setter
public class BilledMeterReading extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Eager by default, so each reading loaded also loads its Prm, and findAll loads the PRMs of
    // all rows.
    @ManyToOne
    @JoinColumn(name = "bmr_prm_id")
    private Prm prm;

    @Column(name = "bmr_calendar")
    private String calendar;

    @Column(name = "bmr_temporal_class")
    private String temporalClass;

    @Column(name = "bmr_reason")
    private String reason;

    @Column(name = "bmr_business_step")
    private String businessStep;

    // LocalDate maps to a date column without @Temporal, unlike createdAt and updatedAt below,
    // which are java.util.Date and need it.
    @Column(name = "bmr_start_date")
    private LocalDate startDate;

    @Column(name = "bmr_end_date")
    private LocalDate endDate;

    @Column(name = "bmr_measure_name")
    private String measureName;

    @Column(name = "bmr_measure_status")
    private String measureStatus;

    // The class keeps its own audit columns, since it extends BaseEntity rather than
    // AuditableEntity; nothing in it fills them, so the code that saves a reading has to set them.
    @Column(name = "bmr_created_by")
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "bmr_created_at")
    private Date createdAt;

    @Column(name = "bmr_updated_by")
    private String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "bmr_updated_at")
    private Date updatedAt;
}
