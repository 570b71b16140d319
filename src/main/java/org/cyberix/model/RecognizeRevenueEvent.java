package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * An event of a billTo that bears on its revenue recognition, e.g. "newOrder": once a billTo has one,
 * its new orders come from the events rather than from the invoices.
 */
@Entity
@Table(name = "ing_recognize_revenue_event")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_recognize_revenue_event_seq"),
        }
)
public class RecognizeRevenueEvent extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "event_type", nullable = false)
    private String eventType;

    @Column(name = "bill_to", nullable = false)
    private String billTo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date", nullable = false)
    private Date eventDate;
}
