/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** What an automatic billing run does with suspect or rejected invoices. */
public enum BillingRunAutomaticActionEnum {
    CANCEL, MOVE
}
