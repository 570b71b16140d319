/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;

import javax.ejb.ApplicationException;

/**
 * A business rule failed; unchecked. It reaches the caller of a bean as thrown and leaves the
 * transaction open, so the caller can record the failure.
 */
@ApplicationException(inherited = true, rollback = false)
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
