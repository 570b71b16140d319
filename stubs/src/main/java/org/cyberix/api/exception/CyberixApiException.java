/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.exception;

import org.cyberix.admin.exception.BusinessException;

/** An API call failed. */
public class CyberixApiException extends BusinessException {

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
