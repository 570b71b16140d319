/*
 * Records one status an e-reporting period moved to as a row of its own, so the period's earlier
 * statuses stay visible after its own status changes.
 */
package org.cyberix.model.ereporting;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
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

/** A status an e-reporting period took, when, and what triggered it (job or on-demand). */
@Entity
@Table(name = "ereporting_period_history")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ereporting_period_history_seq") })
@Getter
@Setter
public class EreportingPeriodHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Owning side of EreportingPeriod.periodHistories: period_id is written from this field, not
    // from the period's list.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id")
    private EreportingPeriod period;

    // Plain text rather than an enum column, so it accepts any string of up to 20 characters, not
    // only EreportingPeriodStatusEnum names.
    @Column(name = "status", length = 20)
    private String status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;

    // Free text of up to 20 characters; this mapping does not limit it to a fixed set of values.
    @Column(name = "origin", length = 20)
    private String origin;
}
