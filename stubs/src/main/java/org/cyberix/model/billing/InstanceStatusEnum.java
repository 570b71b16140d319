/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** Status of a service or charge instance. */
public enum InstanceStatusEnum {
    INACTIVE, ACTIVE, SUSPENDED, TERMINATED
}
