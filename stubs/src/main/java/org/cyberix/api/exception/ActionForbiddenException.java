/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.exception;


/** The API call is not allowed. */
public class ActionForbiddenException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public ActionForbiddenException() {
        super();
    }

    public ActionForbiddenException(String message) {
        super(message);
    }

    public ActionForbiddenException(Throwable cause) {
        super(cause);
    }

    public ActionForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
