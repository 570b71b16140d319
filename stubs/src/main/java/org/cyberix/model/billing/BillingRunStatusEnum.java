/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** Status of a billing run. */
public enum BillingRunStatusEnum {
    NEW, INVOICE_LINES_CREATED, INVOICES_GENERATED, VALIDATED, CANCELED
}
