/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

/** How a discount plan item's value applies: a percentage or a fixed amount. */
public enum DiscountPlanItemTypeEnum {
    PERCENTAGE, FIXED
}
