/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.exception;


/** An API call failed on a business rule. */
public class BusinessApiException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public BusinessApiException() {
        super();
    }

    public BusinessApiException(String message) {
        super(message);
    }

    public BusinessApiException(Throwable cause) {
        super(cause);
    }

    public BusinessApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
