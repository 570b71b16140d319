/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api;

/** Error codes of the API. */
public enum CyberixApiErrorCodeEnum {
    MISSING_PARAMETER, INVALID_PARAMETER, ENTITY_DOES_NOT_EXISTS_EXCEPTION, BUSINESS_API_EXCEPTION, GENERIC_API_EXCEPTION
}
