/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

/** Whether an account is a company or a person. */
public enum EntityTypeEnum {
    COMPANY, INDIVIDUAL
}
