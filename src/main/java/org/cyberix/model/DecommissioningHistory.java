/*
 * Entity row in ing_decommissioning_history with ids from ing_decommissioning_history_seq. It
 * records, for one terminal serial number, the status and message a decommissioning produced for a
 * billing account. Lombok generates the accessors. Account, terminal and subscription are kept as
 * plain codes, not as links to other entities.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A decommissioning request's outcome for one terminal of a billing account.
 */
@Entity
@Table(name = "ing_decommissioning_history")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_decommissioning_history_seq"),
        }
)
@Getter
@Setter
public class DecommissioningHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "billing_account_code")
    private String billingAccountCode;

    @Column(name = "serial_number")
    private String serialNumber;

    @Column(name = "subscription_code")
    private String subscriptionCode;

    // Status is stored as free text, not as an enum.
    @Column(name = "status")
    private String status;

    // The message column allows up to 2000 characters.
    @Column(name = "message", length = 2000)
    private String message;

    // The Java field is named date but maps to the column history_date.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "history_date")
    private Date date;
}
