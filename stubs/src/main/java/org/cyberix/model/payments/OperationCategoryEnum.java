/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

/** Side of an account operation. */
public enum OperationCategoryEnum {
    DEBIT, CREDIT
}
