/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

/** Kinds of payment method. */
public enum PaymentMethodEnum {
    DIRECTDEBIT, WIRETRANSFER, CHECK
}
