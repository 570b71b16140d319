/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.securityDeposit;

/** Life cycle of a security deposit. */
public enum SecurityDepositStatusEnum {
    VALIDATED, LOCKED, UNLOCKED, HOLD, CANCELED, REFUNDED, AUTO_REFUND
}
