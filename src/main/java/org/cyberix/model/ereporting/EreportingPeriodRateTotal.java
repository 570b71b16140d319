/*
 * Holds one row of totals within an EreportingPeriod for each combination of category code, VAT
 * rate and debit option. The period owns the list and cascades every persistence operation to it,
 * so a total is normally saved through its period.
 */
package org.cyberix.model.ereporting;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** Totals of an e-reporting period for one category, VAT rate and debit option. */
@Entity
@Table(name = "ereporting_period_rate_total")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ereporting_period_rate_total_seq") })
@Getter
@Setter
public class EreportingPeriodRateTotal extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    // Owning side of EreportingPeriod.rateTotals: period_id comes from this field, which
    // addRateTotal sets.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id")
    private EreportingPeriod period;

    // Stored by enum name in a 10-character column; the four-character codes fit, and renaming a
    // constant stops existing rows from loading.
    @Enumerated(EnumType.STRING)
    @Column(name = "category_code", length = 10)
    private EreportingCategoryCodeEnum categoryCode;

    // NB_PRECISION and NB_DECIMALS are not declared here and come from the entity's type
    // hierarchy, so changing them there changes the columns of all three amounts.
    @Column(name = "vat_rate", precision = NB_PRECISION, scale = NB_DECIMALS)
    private BigDecimal vatRate;

    @Column(name = "ht_amount", precision = NB_PRECISION, scale = NB_DECIMALS)
    private BigDecimal htAmount;

    @Column(name = "vat_amount", precision = NB_PRECISION, scale = NB_DECIMALS)
    private BigDecimal vatAmount;

    // A primitive int: it is 0 when unset, and a null in the column cannot be loaded.
    @Column(name = "transaction_count")
    private int transactionCount;

    // Part of what tells totals apart, with category and rate: a period can hold two rows for the
    // same category and rate, one for each debit option.
    @Column(name = "debit_option")
    private boolean debitOption;
}
