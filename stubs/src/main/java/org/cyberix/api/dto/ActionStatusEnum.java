/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

/** Outcome of an API call. */
public enum ActionStatusEnum {
    SUCCESS, WARNING, FAIL
}
