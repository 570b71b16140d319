/*
 * Entity in ing_recognize_revenue holding one revenue line per billTo and period, chained to an
 * earlier line through previousPeriod. The amount fields start at zero, and the add methods
 * accumulate into them while treating null as zero. Closing changes only in setClosing, which
 * derives it from the other five amounts, so it has to be called after the last add or setter for
 * the line to be consistent. The named queries fetch the lines of a period, the lines before it
 * newest first, and the lines up to and including it newest first.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Revenue recognised for one billTo over one monthly period (the period's end instant): the opening
 * carried over from the previous period, what came in (new orders, new-order events), what went out
 * (decommissioned terminals, billed amounts) and the closing.
 */
@Entity
@Table(name = "ing_recognize_revenue")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_recognize_revenue_seq"),
        }
)
@NamedQueries({
        // Ordered by id, so several rows sharing a billTo and period come back in a fixed order.
        // The second query uses a strict "<" to skip the given period. The third uses "<=" to
        // include it and returns every match; a caller that wants only the latest rows limits the
        // result count.
        @NamedQuery(name = "RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod", query = "SELECT r FROM RecognizeRevenue r WHERE r.billTo = :billTo AND r.period = :period ORDER BY r.id"),
        @NamedQuery(name = "RecognizeRevenue.getPreviousRecognizeRevenueByBillToAndPeriod", query = "SELECT r FROM RecognizeRevenue r WHERE r.billTo = :billTo AND r.period < :period ORDER BY r.period DESC, r.id DESC"),
        @NamedQuery(name = "RecognizeRevenue.getLastTwoByBillToUpToPeriod", query = "SELECT r FROM RecognizeRevenue r WHERE r.billTo = :billTo AND r.period <= :period ORDER BY r.period DESC, r.id DESC")
})
public class RecognizeRevenue extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // period and billTo are mandatory columns; an insert without them fails.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "period", nullable = false)
    private Date period;

    @Column(name = "bill_to", nullable = false)
    private String billTo;

    // The amounts default to 0, so a line built with the no-argument constructor sums cleanly. The
    // full constructor may still store nulls, which value() absorbs.
    @Column(name = "opening")
    private Double opening = 0D;

    @Column(name = "new_order")
    private Double newOrder = 0D;

    @Column(name = "new_order_event")
    private Double newOrderEvent = 0D;

    @Column(name = "decommissioned")
    private Double decommissioned = 0D;

    @Column(name = "billed")
    private Double billed = 0D;

    @Column(name = "closing")
    private Double closing = 0D;

    // Lazy self-link to the line of an earlier period; toString does not touch it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "previous_period_id")
    private RecognizeRevenue previousPeriod;

    public RecognizeRevenue() {
    }

    public RecognizeRevenue(Date period, String billTo, Double opening, Double newOrder, Double newOrderEvent, Double decommissioned,
            Double billed, Double closing, RecognizeRevenue previousPeriod) {
        this.period = period;
        this.billTo = billTo;
        this.opening = opening;
        this.newOrder = newOrder;
        this.newOrderEvent = newOrderEvent;
        this.decommissioned = decommissioned;
        this.billed = billed;
        this.closing = closing;
        this.previousPeriod = previousPeriod;
    }

    /**
     * Closing = opening + new orders + new-order events - decommissioned - billed.
     */
    public void setClosing() {
        // For example, opening 100, new orders 50, events 20, decommissioned 30 and billed 40 give
        // 100 + 50 + 20 - 30 - 40 = 100. A null amount counts as 0.
        this.closing = value(opening) + value(newOrder) + value(newOrderEvent) - value(decommissioned) - value(billed);
    }

    public void addNewOrder(Double amount) {
        // A null amount adds nothing. The next two methods take a primitive double, so passing
        // them a null Double throws on unboxing.
        this.newOrder = value(newOrder) + value(amount);
    }

    public void addDecommissioned(double amount) {
        this.decommissioned = value(decommissioned) + amount;
    }

    public void addBilled(double amount) {
        this.billed = value(billed) + amount;
    }

    // Maps null to zero so that arithmetic on the boxed fields never unboxes a null.
    private static double value(Double amount) {
        return amount == null ? 0D : amount;
    }

    public Date getPeriod() {
        return period;
    }

    public String getBillTo() {
        return billTo;
    }

    // These setters do not recompute closing; call setClosing afterwards.
    public void setOpening(Double opening) {
        this.opening = opening;
    }

    public void setNewOrder(Double newOrder) {
        this.newOrder = newOrder;
    }

    public void setNewOrderEvent(Double newOrderEvent) {
        this.newOrderEvent = newOrderEvent;
    }

    public Double getClosing() {
        return closing;
    }

    public void setPreviousPeriod(RecognizeRevenue previousPeriod) {
        this.previousPeriod = previousPeriod;
    }

    @Override
    public String toString() {
        // Leaves out previousPeriod, so printing does not load the lazy link.
        return "RecognizeRevenue[id=" + id + ", billTo=" + billTo + ", period=" + period + ", opening=" + opening + ", newOrder=" + newOrder
                + ", newOrderEvent=" + newOrderEvent + ", decommissioned=" + decommissioned + ", billed=" + billed + ", closing=" + closing + "]";
    }
}
