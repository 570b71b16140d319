/*
 * Persists one status event of a terminal in ing_dsl_terminal_history, linked many-to-one to its
 * Terminal, with ids from ing_dsl_terminal_history_seq. The five-argument constructor sets every
 * field except updated. eventDate, type and sn2 have no setters, so they stay as constructed or as
 * loaded. terminal, sn1 and updated can change later.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A status event of a terminal ("DECO" for decommissioned, "LOST" for lost) with its date and the
 * first two serial numbers the terminal had then.
 */
@Entity
@Table(name = "ing_dsl_terminal_history")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_dsl_terminal_history_seq"),
        }
)
public class DSLTerminalHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Lazy: getTerminal may return an uninitialised proxy, which has to be read while the
    // persistence context is open. nullable=false means an event cannot be saved without a
    // terminal.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "terminal_id", nullable = false)
    private Terminal terminal;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;

    // The column holds at most 10 characters, so a type must fit that width.
    @Column(name = "type", length = 10)
    private String type;

    @Column(name = "sn1")
    private String sn1;

    @Column(name = "sn2")
    private String sn2;

    // Left null by the constructor; only setUpdated fills it.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated")
    private Date updated;

    // No-argument constructor required by JPA to build loaded rows.
    public DSLTerminalHistory() {
    }

    public DSLTerminalHistory(Terminal terminal, Date eventDate, String type, String sn1, String sn2) {
        this.terminal = terminal;
        this.eventDate = eventDate;
        this.type = type;
        this.sn1 = sn1;
        this.sn2 = sn2;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getType() {
        return type;
    }

    public String getSn1() {
        return sn1;
    }

    public void setSn1(String sn1) {
        this.sn1 = sn1;
    }

    public String getSn2() {
        return sn2;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
