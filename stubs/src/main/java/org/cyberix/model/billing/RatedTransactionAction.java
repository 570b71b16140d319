/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** What happens to the rated transactions of a cancelled invoice. */
public enum RatedTransactionAction {
    REOPEN, CANCEL
}
