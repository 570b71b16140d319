/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.cpq.enums;

/** Life cycle of a versioned catalog element. */
public enum VersionStatusEnum {
    DRAFT, PUBLISHED, CLOSED
}
