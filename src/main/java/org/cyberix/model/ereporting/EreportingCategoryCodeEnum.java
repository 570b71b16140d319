package org.cyberix.model.ereporting;

/**
 * Category of the reported transactions, written as is as the CategoryCode of the flux 10.3 file:
 * deliveries of goods subject to VAT (TLB1), services subject to VAT (TPS1), operations not taxable
 * in France (TNT1), operations under the margin scheme (TMA1).
 */
public enum EreportingCategoryCodeEnum {
    TLB1, TPS1, TNT1, TMA1
}
