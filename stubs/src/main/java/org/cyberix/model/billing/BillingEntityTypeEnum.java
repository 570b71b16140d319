/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** What a billing cycle invoices. */
public enum BillingEntityTypeEnum {
    BILLINGACCOUNT, SUBSCRIPTION, ORDER
}
