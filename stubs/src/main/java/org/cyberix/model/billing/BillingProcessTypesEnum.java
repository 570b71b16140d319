/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** How far a billing run goes on its own. */
public enum BillingProcessTypesEnum {
    MANUAL, FULL_AUTOMATIC
}
