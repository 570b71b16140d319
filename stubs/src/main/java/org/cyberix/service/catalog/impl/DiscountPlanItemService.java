/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Set;

import javax.ejb.Stateless;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.DiscountPlan;
import org.cyberix.model.catalog.DiscountPlanItem;
import org.cyberix.model.catalog.DiscountPlanItemTypeEnum;
import org.cyberix.model.cpq.Product;
import org.cyberix.service.base.PersistenceService;

/** Discount plan items and the discount they give. */
@Stateless
public class DiscountPlanItemService extends PersistenceService<DiscountPlanItem> {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** The (negative) discount on the amount: a percentage of it, or the fixed value. Null without a discount value. */
    public BigDecimal getDiscountAmount(BigDecimal amount, DiscountPlanItem discountPlanItem, Product product, Invoice invoice, InvoiceLine invoiceLine,
            List<DiscountPlanItem> appliedItems, Object pricePlanMatrixValue) {
        BigDecimal value = discountPlanItem.getDiscountValue();
        if (value == null || amount == null && discountPlanItem.getDiscountPlanItemType() == DiscountPlanItemTypeEnum.PERCENTAGE) {
            return null;
        }
        BigDecimal discount = discountPlanItem.getDiscountPlanItemType() == DiscountPlanItemTypeEnum.PERCENTAGE
            ? amount.multiply(value).divide(HUNDRED, 12, RoundingMode.HALF_UP)
            : value;
        return discount.abs().negate();
    }

    /** The discount as configured: the percentage, or the fixed amount. */
    public BigDecimal getDiscountAmountOrPercent(Invoice invoice, InvoiceLine invoiceLine, Product product, BigDecimal amount, DiscountPlanItem discountPlanItem,
            Object pricePlanMatrixValue, Set<DiscountPlanItem> appliedItems, Object accountingArticle) {
        return discountPlanItem.getDiscountValue();
    }

    /**
     * The items of the plan, by sequence, that apply to the entities: an item with an accounting article
     * applies only when that article is among them.
     */
    public List<DiscountPlanItem> getApplicableDiscountPlanItems(BillingAccount billingAccount, DiscountPlan discountPlan, Subscription subscription,
            Date applicationDate, BaseEntity... entities) {
        List<Long> articleIds = Arrays.stream(entities).filter(e -> e instanceof AccountingArticle).map(BaseEntity::getId).collect(Collectors.toList());
        return getEntityManager().createQuery("select i from DiscountPlanItem i where i.discountPlan = :plan and i.disabled = false"
            + " order by i.sequence, i.id", DiscountPlanItem.class).setParameter("plan", discountPlan).getResultStream()
            .filter(i -> i.getAccountingArticle() == null || articleIds.contains(i.getAccountingArticle().getId())).collect(Collectors.toList());
    }
}
