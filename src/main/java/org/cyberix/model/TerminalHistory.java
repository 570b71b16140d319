/*
 * Entity in ing_terminal_history recording, for one terminal, a month label and the last
 * connection time of one report. Ids come from ing_terminal_history_seq and audit fields from
 * AuditableEntity. Its fields are set only through the constructor and read through getters.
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
 * One rated month of a terminal: the month ("MM/yyyy") it was reported for and its last connection
 * in that report. A terminal has at most one entry per month.
 */
@Entity
@Table(name = "ing_terminal_history")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_terminal_history_seq"),
        }
)
public class TerminalHistory extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    // Lazy and mandatory: every entry belongs to a terminal, and reading it needs an open
    // persistence context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "terminal_id", nullable = false)
    private Terminal terminal;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_connection")
    private Date lastConnection;

    // Length 7 is exactly the width of the MM/yyyy pattern (2 + 1 + 4 characters).
    @Column(name = "month", length = 7)
    private String month;

    // No-argument constructor required by JPA to build loaded rows.
    public TerminalHistory() {
    }

    public TerminalHistory(Terminal terminal, Date lastConnection, String month) {
        this.terminal = terminal;
        this.lastConnection = lastConnection;
        this.month = month;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public Date getLastConnection() {
        return lastConnection;
    }

    public String getMonth() {
        return month;
    }
}
