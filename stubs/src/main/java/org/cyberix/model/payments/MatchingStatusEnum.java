/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

/** Matching state of an account operation: O open, P partially matched, L matched. */
public enum MatchingStatusEnum {
    O, P, L
}
