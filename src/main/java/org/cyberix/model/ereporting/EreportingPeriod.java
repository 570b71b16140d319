/*
 * Persists one reporting period of a seller for one flux code: its status, the VAT regime code,
 * the path of the file produced, the diagnostics text and the transaction count. It also holds two
 * child lists. The first has the totals per category, VAT rate and debit option. The second has
 * the status history. Children should be linked through addRateTotal and addPeriodHistory, which
 * set the child's back-reference before adding it. Rate totals follow the period through every
 * persistence operation. History rows are not cascaded, so each one has to be persisted by itself.
 */
package org.cyberix.model.ereporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * One e-reporting period of a seller and flux, [periodStart, periodEnd): its status, the file
 * published for it and the totals it reported.
 */
@Entity
@Table(name = "ereporting_period")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ereporting_period_seq") })
@Getter
@Setter
public class EreportingPeriod extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Lazy, so the seller row is only loaded when it is first accessed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @Column(name = "flux_code", length = 20)
    private String fluxCode;

    // Inclusive start; with the exclusive periodEnd it forms a half-open range, so two consecutive
    // periods share a boundary instant without overlapping.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "period_start")
    private Date periodStart;

    /** Exclusive end: the first instant after the period. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "period_end")
    private Date periodEnd;

    // Stored by name, so renaming an EreportingPeriodStatusEnum constant stops existing rows from
    // loading.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 20)
    private EreportingPeriodStatusEnum status;

    /** Code of the VAT regime the period was generated under. */
    @Column(name = "regime", length = 255)
    private String regime;

    // A primitive int: an unset count is saved as 0, and a null in the column cannot be loaded
    // into it.
    @Column(name = "transaction_count")
    private int transactionCount;

    @Column(name = "generated_file_path", length = 2000)
    private String generatedFilePath;

    @Column(name = "error_diagnostics", columnDefinition = "text")
    private String errorDiagnostics;

    // CascadeType.ALL: persisting, merging or removing the period does the same to each of its
    // rate totals.
    @OneToMany(mappedBy = "period", cascade = CascadeType.ALL)
    private List<EreportingPeriodRateTotal> rateTotals = new ArrayList<>();

    @OneToMany(mappedBy = "period")
    private List<EreportingPeriodHistory> periodHistories = new ArrayList<>();

    // Sets the owning side first: with mappedBy, only rateTotal.period decides period_id, so
    // adding the total to the list alone would save it without its period.
    public void addRateTotal(EreportingPeriodRateTotal rateTotal) {
        rateTotal.setPeriod(this);
        rateTotals.add(rateTotal);
    }

    // Same as addRateTotal, but the history is not cascaded, so it must also be persisted
    // directly.
    public void addPeriodHistory(EreportingPeriodHistory history) {
        history.setPeriod(this);
        periodHistories.add(history);
    }
}
