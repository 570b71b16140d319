/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** Payment status of an invoice. */
public enum InvoicePaymentStatusEnum {
    NONE, PAID, UNPAID
}
