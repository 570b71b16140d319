/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.rating;

/** Processing state of an EDR. */
public enum EDRStatusEnum {
    OPEN, RATED, REJECTED
}
