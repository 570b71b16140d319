/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** The date a billing run takes as reference. */
public enum ReferenceDateEnum {
    TODAY, LAST_TRANSACTION_DATE
}
