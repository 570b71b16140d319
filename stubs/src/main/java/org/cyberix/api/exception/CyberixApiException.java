/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.exception;

import javax.ejb.ApplicationException;

/**
 * An API call failed (not a BusinessException: callers catch the two apart). It reaches the caller
 * as thrown and rolls the transaction back.
 */
@ApplicationException(rollback = true)
public class CyberixApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CyberixApiException() {
        super();
    }

    public CyberixApiException(String message) {
        super(message);
    }

    public CyberixApiException(Throwable cause) {
        super(cause);
    }

    public CyberixApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
