/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.article.AccountingArticle;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** One discount of a plan: type and value, the article it is booked on, and its place in the sequence. */
@Entity
@Table(name = "cat_discount_plan_item")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_discount_plan_item_seq") })
@Getter
@Setter
public class DiscountPlanItem extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discount_plan_id")
    private DiscountPlan discountPlan;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "accounting_article_id")
    private AccountingArticle accountingArticle;

    @Enumerated(EnumType.STRING)
    @Column(name = "discount_plan_item_type")
    private DiscountPlanItemTypeEnum discountPlanItemType;

    @Column(name = "discount_value", precision = 23, scale = 12)
    private BigDecimal discountValue;

    @Column(name = "sequence")
    private Integer sequence;

    @Column(name = "final_sequence")
    private Integer finalSequence;

    /** True when no further item of the plan applies after this one. */
    @Column(name = "last_discount")
    private Boolean lastDiscount;
}
