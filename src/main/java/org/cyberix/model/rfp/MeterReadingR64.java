/*
 * JPA entity for one row of the ao_meter_readings_r64 table, tying a reading to exactly one Prm
 * and holding a temporal class, four optional measure-curve ids and audit fields. Accessors only
 * copy values, and the persistence provider fills the id on insert, which isTransient uses to tell
 * new readings from stored ones.
 */
package org.cyberix.model.rfp;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.IEntity;

/**
 * Meter Reading linked to a PRM.
 */
@Entity
@Table(name = "ao_meter_readings_r64")
@NamedQuery(name = "MeterReadingR64.findAll", query = "SELECT m FROM MeterReadingR64 m")
public class MeterReadingR64 implements IEntity {

    /**
     * Drawn from ao_meter_readings_r64_seq with allocationSize 1, so each insert takes the next
     * database value with no preallocated block. It stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ao_meter_readings_r64_seq_gen")
    @SequenceGenerator(
        name = "ao_meter_readings_r64_seq_gen",
        sequenceName = "ao_meter_readings_r64_seq",
        allocationSize = 1
    )
    @Column(name = "imr_id")
    private Long id;

    /**
     * Several readings can share one Prm. The join column is declared not null, so setPrm must be
     * called before the reading is flushed.
     */
    @ManyToOne
    @JoinColumn(name = "imr_prm_id", nullable = false)
    private Prm prm;


    /**
     * The column is declared ten characters long.
     */
    @Column(name = "imr_temporal_class", length = 10)
    private String temporalClass;

    /**
     * This and the three curve ids below are plain Long columns, not associations, so JPA neither
     * joins nor checks them, and each may be null.
     */
    @Column(name = "imr_mesure_curve_id")
    private Long measureCurveId;

    @Column(name = "imr_extreme_measure_curve_id")
    private Long extremeMeasureCurveId;

    @Column(name = "imr_overwrite_measure_curve_id")
    private Long overwriteMeasureCurveId;

    @Column(name = "imr_fud_measure_curve_id")
    private Long fudMeasureCurveId;

    /**
     * Required and up to 100 characters. No code here sets it, so the caller must.
     */
    @Column(name = "imr_created_by", nullable = false, length = 100)
    private String createdBy;

    /**
     * Defaults to the time of construction, so a new instance already meets the not-null rule.
     * Loading an existing row replaces it with the stored value.
     */
    @Column(name = "imr_created_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt = new Date();

    /**
     * Optional, and not filled by this class. Callers set it together with updatedAt.
     */
    @Column(name = "imr_updated_by", length = 100)
    private String updatedBy;

    @Column(name = "imr_updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    private java.util.Date updatedAt;

    @Override
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Prm getPrm() { return prm; }
    public void setPrm(Prm prm) { this.prm = prm; }

    public String getTemporalClass() { return temporalClass; }
    public void setTemporalClass(String temporalClass) { this.temporalClass = temporalClass; }

    public Long getMeasureCurveId() { return measureCurveId; }
    public void setMeasureCurveId(Long measureCurveId) { this.measureCurveId = measureCurveId; }

    public Long getExtremeMeasureCurveId() { return extremeMeasureCurveId; }
    public void setExtremeMeasureCurveId(Long extremeMeasureCurveId) {
        this.extremeMeasureCurveId = extremeMeasureCurveId;
    }

    public Long getOverwriteMeasureCurveId() { return overwriteMeasureCurveId; }
    public void setOverwriteMeasureCurveId(Long overwriteMeasureCurveId) {
        this.overwriteMeasureCurveId = overwriteMeasureCurveId;
    }

    public Long getFudMeasureCurveId() { return fudMeasureCurveId; }
    public void setFudMeasureCurveId(Long fudMeasureCurveId) {
        this.fudMeasureCurveId = fudMeasureCurveId;
    }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public java.util.Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(java.util.Date createdAt) { this.createdAt = createdAt; }

    public String getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }

    public java.util.Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(java.util.Date updatedAt) { this.updatedAt = updatedAt; }

    /**
     * True until the provider assigns an id on persist, or if a caller sets the id back to null.
     */
    public boolean isTransient() {
        return id == null;
    }

    @Override
    public String toString() {
        // Leaves out prm and the audit fields, printing only the id, temporal class and curve ids.
        return "IMR[id=" + id + ", temporalClass=" + temporalClass + ", measureCurveId=" + measureCurveId +
                ", extremeMeasureCurveId=" + extremeMeasureCurveId + ", overwriteMeasureCurveId=" + overwriteMeasureCurveId +
                ", fudMeasureCurveId=" + fudMeasureCurveId + "]";
    }
}
