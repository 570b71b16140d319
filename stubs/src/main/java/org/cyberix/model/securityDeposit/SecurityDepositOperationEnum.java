/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.securityDeposit;

/** Kinds of security deposit transaction. */
public enum SecurityDepositOperationEnum {
    REFUND_SECURITY_DEPOSIT, AUTO_REFUND_SECURITY_DEPOSIT
}
