/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.apiv2.securityDeposit;

/** Input of a security deposit cancellation. */
public interface SecurityDepositCancelInput {

    String getCancelReason();
}
